/*
 * Defines reusable Compose slot contents as top-level lambda values: two tinted icons and a
 * billing button's label row. Each icon passes null as its content description, so accessibility
 * services treat it as decorative.
 */
package com.calleno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calleno.app.ui.theme.DeepBlue
import com.calleno.app.ui.theme.SignalGreen

internal val planStatusIcon: (@Composable () -> Unit) = {
        Icon(Icons.Default.CheckCircle, null, tint = SignalGreen)
    }

/**
 * Tinted with the theme's blue, unlike the green check above.
 */
internal val paymentHistoryArrow: (@Composable () -> Unit) = {
            Icon(
                Icons.Default.ArrowForward,
                null,
                tint = DeepBlue
            )
        }

/**
 * The RowScope receiver lets this fill a row-based slot, such as a button's content, where
 * children run left to right: the bold label, an 8 dp gap, then an 18 dp browser icon.
 */
internal val manageBillingButtonContent: (@Composable RowScope.() -> Unit) = {
            Text("Manage billing on website", fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(8.dp))
            Icon(Icons.Default.OpenInBrowser, null, Modifier.size(18.dp))
        }
