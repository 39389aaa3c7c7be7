package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class DeleteAccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before setContent attaches Compose content.
        super.onCreate(savedInstanceState)
        setContent {
        }
    }
}
