/*
 * Supplies the body of an "Edit Profile" settings card as a shared lambda, showing an edit icon
 * beside a title and subtitle in a padded row, with colors taken from ColorTheme.
 */
package com.example.chatflare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.chatflare.ui.theme.ColorTheme

internal object EditProfileCard {
    // Content of the "Edit Profile" settings card
    @JvmField
    val content: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The contentDescription gives screen readers a label for the icon.
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Edit Profile",
                    modifier = Modifier.size(32.dp),
                    tint = ColorTheme.primaryAccent
                )
                // This spacer keeps a fixed 16 dp gap between the icon and the text block.
                Spacer(modifier = Modifier.width(16.dp))
                // The inner column stacks the title above the subtitle, both aligned to the start
                // edge.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Edit Profile",
                        color = ColorTheme.textColor,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The subtitle uses subtextColor and bodyMedium so it reads as secondary to
                    // the titleMedium heading.
                    Text(
                        text = "Update your personal information",
                        color = ColorTheme.subtextColor,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
    }
}
