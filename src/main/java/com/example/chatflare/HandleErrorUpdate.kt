/*
 * Stores message as the chat state's error, adding ": " and the exception text when there is one.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableState

suspend fun handleErrorUpdate(chatState: MutableState<ChatState>, message: String, e: Exception?) {
    chatState.value = ChatState.updateState(chatState.value) { state ->
        state.copy(error = "$message${e?.message?.let { ": $it" } ?: ""}")
    }
}
