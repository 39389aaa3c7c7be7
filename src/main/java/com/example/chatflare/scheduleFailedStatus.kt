/*
 * Calls MessageStatusManager.scheduleUpdate with the message's id, the FAILED delivery status and
 * the Firestore handle; only the id is read from message.
 */
package com.example.chatflare

import com.example.chatflare.msgdataClass.Message
import com.google.firebase.firestore.FirebaseFirestore

fun scheduleFailedStatus(
    statusManager: MessageStatusManager,
    message: Message,
    db: FirebaseFirestore
) {
    statusManager.scheduleUpdate(
        message.id,
        Message.DeliveryStatus.FAILED,
        db
    )
}
