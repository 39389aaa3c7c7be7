/*
 * Hosts the registration screen in the app theme over a full-size themed background. The screen's
 * back action closes this activity.
 */
package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.chatflare.ui.theme.ChatFlareTheme
import com.example.chatflare.ui.theme.ColorTheme

class RegisterActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ChatFlareTheme {
                // Fills the window and paints ColorTheme.background behind RegisterScreen, so no
                // area is left uncovered.
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ColorTheme.background)
                ) {
                    // Back calls finish, which removes this activity itself rather than navigating
                    // within Compose.
                    RegisterScreen(
                        onBack = {
                            finish()
                        }
                    )
                }
            }
        }
    }
}
