package com.example.chatflare

import androidx.compose.runtime.MutableState
import com.example.chatflare.msgdataClass.Message
import kotlinx.coroutines.launch

class SendMessageCallback(
    val scope: kotlinx.coroutines.CoroutineScope,
    val dispatcher: kotlinx.coroutines.CoroutineDispatcher,
    val isSending: MutableState<Boolean>,
    val showBlockedError: MutableState<Boolean>,
    val statusManager: MessageStatusManager,
    val message: Message,
    val db: com.google.firebase.firestore.FirebaseFirestore
) : (Void?) -> Any?{
    /**
     * Void has no instances, so unit is always null; it is simply forwarded to sendMessageAction.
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
    scope: kotlinx.coroutines.CoroutineScope,
    dispatcher: kotlinx.coroutines.CoroutineDispatcher,
    isSending: MutableState<Boolean>,
    showBlockedError: MutableState<Boolean>,
    statusManager: MessageStatusManager,
    message: Message,
    db: com.google.firebase.firestore.FirebaseFirestore,
    unit: Void?
): Any? {
    isSending.value = false
    showBlockedError.value = false
    return scope.launch(dispatcher) {
        scheduleSentStatus(statusManager, message, db)
    }
}
