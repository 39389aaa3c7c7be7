/*
 * Draws a full-width search field that reads and writes the caller's MutableState<String>. The
 * caller sees each keystroke at once and can filter its list by the same state.
 */
package com.example.chatflare

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ColorTheme

@Composable
fun SearchHeader(query: MutableState<String>){

    // Full-width strip in the messageSent colour. The 8.dp vertical padding is applied before
    // Surface paints, so it leaves a gap outside the coloured area.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        color = ColorTheme.messageSent
    ){
        // Each edit goes straight into query, and the field shows query.value back, so the state
        // holds the only copy of the text. A caller that resets query clears the field too.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text("Search users by name") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true
        )
    }


}
