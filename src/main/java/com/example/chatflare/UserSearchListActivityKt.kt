package com.example.chatflare

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ColorTheme

@Composable
fun SearchHeader(){

    // Full-width strip in the messageSent colour. The 8.dp vertical padding is applied before
    // Surface paints, so it leaves a gap outside the coloured area.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        color = ColorTheme.messageSent
    ){

    }


}
