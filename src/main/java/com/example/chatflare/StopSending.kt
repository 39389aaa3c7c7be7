/*
 * Clears the sending flag; it is the counterpart of setSendingTrue.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableState

suspend fun stopSending(isSending: MutableState<Boolean>) {
    isSending.value = false
}
