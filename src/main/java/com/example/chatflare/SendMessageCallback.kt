/*
 * Wraps the success step for sending one message as a function object that takes a Void? result.
 * Invoking it clears the sending flag and any blocked notice on the calling thread. It then
 * launches scheduleSentStatus on the given dispatcher and returns that Job.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableState
import com.example.chatflare.msgdataClass.Message
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendMessageCallback(
    val scope: CoroutineScope,
    val dispatcher: CoroutineDispatcher,
    val isSending: MutableState<Boolean>,
    val showBlockedError: MutableState<Boolean>,
    val statusManager: MessageStatusManager,
    val message: Message,
    val db: FirebaseFirestore
) : (Void?) -> Any?{
    /**
     * The unit argument is passed through, but sendMessageAction never reads it.
     */
    override fun invoke(unit: Void?): Any? {
        return sendMessageAction(scope, dispatcher, isSending, showBlockedError, statusManager, message, db, unit)
    }
}

/**
 * A stored message's success action: sending is over, any blocked notice goes, and the message's
 * SENT status is recorded on [dispatcher].
 */
fun sendMessageAction(
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    isSending: MutableState<Boolean>,
    showBlockedError: MutableState<Boolean>,
    statusManager: MessageStatusManager,
    message: Message,
    db: FirebaseFirestore,
    unit: Void?
): Any? {
    isSending.value = false
    showBlockedError.value = false
    // The returned value is the launched Job, so callers can cancel it or wait for it.
    return scope.launch(dispatcher) {
        scheduleSentStatus(statusManager, message, db)
    }
}
