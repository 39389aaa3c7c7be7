package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.chatflare.ui.theme.ChatFlareTheme

class ProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The app's dark theme, so the screen's labels and chips read on its dark background.
        setContent {
            ChatFlareTheme {
                ProfileScreen() // 사용자 프로필 UI를 불러옴
            }
        }
    }
}
