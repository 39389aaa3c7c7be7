package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Unlike RegisterActivity, this applies no theme or Surface wrapper.
        setContent {
            ProfileScreen() // 사용자 프로필 UI를 불러옴
        }
    }
}
