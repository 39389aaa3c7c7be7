/*
 * Opens a chat screen for the user id passed in the launching intent. The screen is titled with
 * the passed user name, or with "Chat" when no name is given.
 */
package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class UserChatMessageActivity: ComponentActivity() {
private var chatRoomId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatRoomId = intent.getStringExtra("chatRoomId") ?: ""

        setContent {
            // If the userId extra is missing, the lambda returns early and nothing is composed.
            val userId = intent.getStringExtra("userId") ?: return@setContent
            val userName = intent.getStringExtra("userName") ?: "Chat"
            ChatMessageScreen(userId = userId, userName = userName)
        }
    }
}
