package com.example.chatflare

import androidx.compose.runtime.MutableState

/**
 * Clears the sending flag; the write itself never suspends.
 */
suspend fun stopSending(isSendingDelegate: MutableState<Boolean>) {
    isSendingDelegate.value = false
}
