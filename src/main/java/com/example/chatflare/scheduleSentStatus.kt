/*
 * Calls MessageStatusManager.scheduleUpdate with the message's id, the SENT status and the
 * Firestore handle, mirroring scheduleFailedStatus.
 */
package com.example.chatflare

import com.example.chatflare.msgdataClass.Message
import com.google.firebase.firestore.FirebaseFirestore

fun scheduleSentStatus(
    statusManager: MessageStatusManager,
    message: Message,
    db: FirebaseFirestore
) {
    statusManager.scheduleUpdate(
        message.id,
        Message.DeliveryStatus.SENT,
        db
    )
}
