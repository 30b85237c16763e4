package com.calleno.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val DeepBlue = Color(0xFF0B2D5E)
val SignalGreen = Color(0xFF25D366)

@Composable
fun CalleNoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = DeepBlue, secondary = SignalGreen, primaryContainer = Color(0xFFDCE6F5)),
        content = content,
    )
}
