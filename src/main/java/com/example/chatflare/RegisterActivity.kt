package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import com.example.chatflare.ui.theme.ColorTheme

class RegisterActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Only these five color roles are overridden. Every other role keeps the
            // darkColorScheme default.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = ColorTheme.primaryAccent,
                    secondary = ColorTheme.secondaryAccent,
                    background = ColorTheme.background,
                    surface = ColorTheme.surfaceColor,
                    error = ColorTheme.errorColor
                )
            ) {
                // Fills the screen and paints the theme background, so areas RegisterScreen leaves
                // empty still match the theme.
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ColorTheme.background)
                ) {
                    // Back finishes this activity and returns to whichever screen launched it.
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
