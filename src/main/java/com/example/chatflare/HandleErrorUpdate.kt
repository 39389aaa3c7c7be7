package com.example.chatflare

import androidx.compose.runtime.MutableState

/**
 * With e.message "timeout", "Send failed" becomes "Send failed: timeout"; otherwise message stays
 * alone.
 */
suspend fun handleErrorUpdate(stateDelegate: MutableState<ChatState>, message: String, e: Exception?) {
    stateDelegate.value = ChatState.updateState(stateDelegate.value) { state ->
        state.copy(error = "$message${e?.message?.let { ": $it" } ?: ""}")
    }
}
