/*
 * Writes false to isSending, the same effect as clearSendingFlag.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableState

fun clearSendingFlagAfterFailure(
    isSending: MutableState<Boolean>
) {
    isSending.value = false
}
