/*
 * Resets Compose send state by emptying the message text and setting isSending to false.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableState

fun clearMessageAndSendingFlag(
    messageText: MutableState<String>,
    isSending: MutableState<Boolean>
){
    messageText.value = ""
    isSending.value = false
}
