package com.example.chatflare

import androidx.compose.runtime.MutableState

suspend fun showBlockedErrorAndStopSending(
    showBlockedErrorDelegate: MutableState<Boolean>,
    isSendingDelegate: MutableState<Boolean>
) {
    // Raises the blocked error and clears sending in one call.
    showBlockedErrorDelegate.value = true
    isSendingDelegate.value = false
}
