/*
 * Holds the message list and an optional error; updateState runs a suspending update on
 * Dispatchers.Default and blocks the calling thread until the new state is returned.
 */
package com.example.chatflare

import com.example.chatflare.msgdataClass.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

data class ChatState(
    val messages: List<Message> = emptyList(),
    val error: String? = null
) {
    companion object {
        fun updateState(currentState: ChatState, update: suspend (ChatState) -> ChatState): ChatState {
            return runBlocking(Dispatchers.Default) {
                update(currentState)
            }
        }
    }
}
