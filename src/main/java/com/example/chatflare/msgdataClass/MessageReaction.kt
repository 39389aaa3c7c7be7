/*
 * Records a user id and content against a message id, defaulting a random id and creation time.
 */
package com.example.chatflare.msgdataClass

import java.util.UUID

data class MessageReaction(
    val id: String = UUID.randomUUID().toString(),
    val messageId: String = "",
    val userId: String = "",
    val content: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
