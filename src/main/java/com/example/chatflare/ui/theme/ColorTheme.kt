/*
 * Holds a fixed dark palette and wraps content in a MaterialTheme whose dark colour scheme takes
 * five of those colours; the rest are meant to be read straight from the object.
 */
package com.example.chatflare.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's dark palette; every screen reads its colours from here.
 */
object ColorTheme {
    /**
     * Each value is a 32-bit ARGB literal whose leading 0xFF alpha byte makes it fully opaque.
     */
    val background = Color(0xFF121212)
    val surfaceColor = Color(0xFF1E1E24)
    val onSurfaceColor = Color(0xFFE6E6EA)
    val textColor = Color(0xFFFFFFFF)
    val subtextColor = Color(0xFFA8A8B3)
    val primaryAccent = Color(0xFF7C4DFF)
    val secondaryAccent = Color(0xFF26C6DA)
    val errorColor = Color(0xFFFF6B6B)
    val inputFieldBackground = Color(0xFF2A2A33)
    val borderColor = Color(0xFF8E8E99)
    val messageSent = Color(0xFF4A3A8C)
}

/**
 * MaterialTheme with the dark scheme built from [ColorTheme].
 */
@Composable
fun ChatFlareTheme(content: @Composable () -> Unit) {
    // Roles not passed here, such as onSurface, keep darkColorScheme's own defaults rather than
    // the matching palette entries.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ColorTheme.primaryAccent,
            secondary = ColorTheme.secondaryAccent,
            background = ColorTheme.background,
            surface = ColorTheme.surfaceColor,
            error = ColorTheme.errorColor
        ),
        content = content
    )
}
