/*
 * Holds two decorative icon lambdas as top-level values, a blue forward arrow and a green check,
 * both without content descriptions and tinted from the app theme.
 */
package com.calleno.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.calleno.app.ui.theme.DeepBlue
import com.calleno.app.ui.theme.SignalGreen

internal val whatsAppArrowIcon: (@Composable () -> Unit) = { Icon(Icons.Default.ArrowForward, null, tint = DeepBlue) }

internal val whatsAppCheckIcon: (@Composable () -> Unit) = {
                Icon(
                    Icons.Default.CheckCircle,
                    null,
                    tint = SignalGreen
                )
            }
