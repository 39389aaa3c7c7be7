/*
 * Shows the blocked notice and then ends the sending state, without ever suspending.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableState

suspend fun showBlockedErrorAndStopSending(
    showBlockedError: MutableState<Boolean>,
    isSending: MutableState<Boolean>
) {
    showBlockedError.value = true
    isSending.value = false
}
