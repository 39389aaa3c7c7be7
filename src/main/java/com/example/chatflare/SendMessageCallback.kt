package com.example.chatflare

import androidx.compose.runtime.MutableState
import com.example.chatflare.msgdataClass.Message

class SendMessageCallback(
    val scope: kotlinx.coroutines.CoroutineScope,
    val dispatcher: kotlinx.coroutines.CoroutineDispatcher,
    val isSendingDelegate: MutableState<Boolean>,
    val showBlockedErrorDelegate: MutableState<Boolean>,
    val statusManager: MessageStatusManager,
    val message: Message,
    val db: com.google.firebase.firestore.FirebaseFirestore
) : (Void?) -> Any?{
    /**
     * Void has no instances, so unit is always null; it is simply forwarded to sendMessageAction.
     */
    override fun invoke(unit: Void?): Any? {
        return sendMessageAction(scope, dispatcher, isSendingDelegate, showBlockedErrorDelegate, statusManager, message, db, unit)
    }
}
