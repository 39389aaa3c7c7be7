/*
 * Shows the profile detail screen for the user id taken from the launching intent, inside the app
 * theme.
 */
package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.chatflare.ui.theme.ChatFlareTheme

class UserProfileDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ChatFlareTheme {
                // If the userId extra is missing, the theme block returns early and the screen
                // stays empty.
                val userId = intent.getStringExtra("userId") ?: return@ChatFlareTheme
                UserProfileDetailScreen(userId = userId)
            }
        }
    }
}
