/*
 * Marks a send as in progress. It is a suspend function but never actually suspends.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableState

suspend fun setSendingTrue(isSending: MutableState<Boolean>) {
    isSending.value = true
}
