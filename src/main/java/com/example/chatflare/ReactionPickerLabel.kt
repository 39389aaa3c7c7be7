/*
 * Draws a single reaction as a padded label for the reaction picker, in body-large type with the
 * theme's on-surface color.
 */
package com.example.chatflare

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.chatflare.ui.theme.ColorTheme

// Use a custom Composable for the ReactionPicker label
class ReactionPickerLabel(private val reaction: String) {
    /**
     * Composable, so it must be invoked from another composable; the reaction string is shown as
     * given, without any user count.
     */
    @Composable
    fun invoke() {
        Text(
            text = reaction,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = ColorTheme.onSurfaceColor,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
