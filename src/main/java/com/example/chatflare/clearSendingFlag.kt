/*
 * Writes false to the isSending state, so Compose readers of it recompose.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableState

fun clearSendingFlag(
    isSending: MutableState<Boolean>
) {
    isSending.value = false
}
