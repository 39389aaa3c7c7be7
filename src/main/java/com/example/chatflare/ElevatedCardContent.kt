/*
 * Builds the inside of a card as one row: a short accent-colored label in a fixed-width slot, a
 * gap, then a title stacked over a subtitle.
 */
package com.example.chatflare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.chatflare.ui.theme.ColorTheme

/**
 * As a ColumnScope extension it can only be called from inside a Column's content lambda.
 */
@Composable
private fun ColumnScope.ElevatedCardContent() {
    // The row fills whatever space the parent column gives it, minus 16 dp on each side, and
    // centers the label vertically against the two-line text block.
    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 40 dp width keeps the text column at the same horizontal offset whatever the
        // label's length.
        Text(
            "Ide",
            modifier = Modifier.width(40.dp),
            color = ColorTheme.primaryAccent,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.width(16.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Suggest Idea",
                color = ColorTheme.textColor,
                style = MaterialTheme.typography.titleMedium
            )
            // The subtext color and smaller body style mark this as the secondary line under the
            // title.
            Text(
                "Share your feedback and suggestions",
                color = ColorTheme.subtextColor,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
