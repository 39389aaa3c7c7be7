/*
 * Pairs the plain chat message model with a copy whose text is held only as encrypted content, and
 * converts between the two. fromMessage encrypts the content under the message's chat room id and
 * copies every other field unchanged. toMessage decrypts using the stored chat room id and copies
 * the same fields back. Both directions pass the room id, so a round trip depends on chatRoomId
 * staying the same between the two calls.
 */
package com.example.chatflare

import com.example.chatflare.msgdataClass.EncryptedMessage
import com.example.chatflare.msgdataClass.Message

// Message model that holds its content in encrypted form
data class SecureMessage(
    val id: String = "",
    val chatRoomId: String = "",
    val senderId: String = "",
    val receiverId: String = "",
    val encryptedContent: EncryptedMessage? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val messageType: Message.MessageType = Message.MessageType.TEXT,
    val metadata: Map<String, Any> = emptyMap(),
    val deliveryStatus: Message.DeliveryStatus = Message.DeliveryStatus.SENT,
    val reactions: Map<String, List<String>> = emptyMap(),
    val deletedBy: List<String> = emptyList()
) {
    /**
     * Both converters take the encryption object as a parameter instead of keeping one, so the
     * caller chooses which instance does the work.
     */
    companion object {
        // Convert regular Message to SecureMessage
        fun fromMessage(message: Message, encryption: SharedMessageEncryption): SecureMessage {
            // The room id goes in with the text. toMessage later decrypts with the chatRoomId
            // copied below, so the two ids stay matched.
            val encryptedContent = encryption.encryptMessage(message.content, message.chatRoomId)
            return SecureMessage(
                id = message.id,
                chatRoomId = message.chatRoomId,
                senderId = message.senderId,
                receiverId = message.receiverId,
                encryptedContent = encryptedContent,
                timestamp = message.timestamp,
                isRead = message.isRead,
                messageType = message.messageType,
                metadata = message.metadata,
                deliveryStatus = message.deliveryStatus,
                reactions = message.reactions,
                deletedBy = message.deletedBy
            )
        }
        
        // Convert SecureMessage back to regular Message
        fun toMessage(secureMessage: SecureMessage, encryption: SharedMessageEncryption): Message {
            // A null encryptedContent skips decryption entirely, and the rebuilt message gets
            // empty content text instead of an error.
            val decryptedContent = secureMessage.encryptedContent?.let { encryptedContent ->
                encryption.decryptMessage(encryptedContent, secureMessage.chatRoomId)
            } ?: ""
            
            // Every field except content is carried over as is, mirroring fromMessage field for
            // field.
            return Message(
                id = secureMessage.id,
                chatRoomId = secureMessage.chatRoomId,
                senderId = secureMessage.senderId,
                receiverId = secureMessage.receiverId,
                content = decryptedContent,
                timestamp = secureMessage.timestamp,
                isRead = secureMessage.isRead,
                messageType = secureMessage.messageType,
                metadata = secureMessage.metadata,
                deliveryStatus = secureMessage.deliveryStatus,
                reactions = secureMessage.reactions,
                deletedBy = secureMessage.deletedBy
            )
        }
    }
}
