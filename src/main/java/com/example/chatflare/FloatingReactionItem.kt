/*
 * Renders one reaction chip: the reaction string followed by a small filled circle showing how
 * many users chose it. The class receives the reaction and its user list at construction, and its
 * composable invoke method lays both out in a single padded row with theme colors. Only the size
 * of the user list is shown, never the names.
 */
package com.example.chatflare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.chatflare.ui.theme.ColorTheme

/**
 * Holds one reaction and its users; both are fixed at construction, so a changed count needs a new
 * instance.
 */
class FloatingReactionItem(
    private val reaction: String,
    private val users: List<String>
) {
    @Composable
    fun invoke() {

        // Row to display a single reaction and its user count
        Row(
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Display the reaction emoji/character
            Text(
                text = reaction,
                color = ColorTheme.onSurfaceColor,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Display the count in a small circle
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .background(ColorTheme.primaryAccent, CircleShape),
                contentAlignment = Alignment.Center // Center the text inside the box
            ) {
                // The count is users.size, so an empty list shows 0 and a repeated name is counted
                // each time; any number, however many digits, is drawn inside the same fixed 16dp
                // circle.
                Text(
                    text = users.size.toString(),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

}
