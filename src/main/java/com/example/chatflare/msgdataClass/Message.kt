/*
 * Models a one-to-one chat message as an immutable value whose companion helpers return modified
 * copies rather than mutating it. createTextMessage derives the room id through createChatRoomId,
 * so both participants land in one room. Deletion is per user: ids accumulate in deletedBy, which
 * the two query helpers read. updateReactions accepts only strings from AVAILABLE_REACTIONS and
 * keys the reactions map by that string, each value listing the users who chose it.
 */
package com.example.chatflare.msgdataClass

import java.util.UUID

/**
 * Every property has a default, so a Message can be built with no arguments; the timestamp default
 * is read at each construction.
 */
data class Message(
    val id: String = "",
    val chatRoomId: String = "",
    val senderId: String = "",
    val receiverId: String = "",
    val content: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val messageType: MessageType = MessageType.TEXT,
    val metadata: Map<String, Any> = emptyMap(),
    val deliveryStatus: DeliveryStatus = DeliveryStatus.SENT,
    val reactions: Map<String, List<String>> = emptyMap(),
    val deletedBy: List<String> = emptyList()
) {
    enum class MessageType {
        TEXT
    }

    /**
     * Only SENT is assigned in the code shown, both as the constructor default and in
     * createTextMessage.
     */
    enum class DeliveryStatus {
        SENDING,
        SENT,
        DELIVERED,
        READ,
        FAILED
    }

    companion object {
        /**
         * Category labels mapped to allowed strings; updateReactions checks membership across all
         * categories combined, so a string repeated under several labels is still a single
         * reaction key.
         */
        val AVAILABLE_REACTIONS = mapOf(
            "Cute" to listOf(
                "₍ᐢ. ̫ .ᐢ₎",
                "ᐡ ̫ ᐡ",
                "ᐡ• ̫ •ᐡ",
                "ᐡ˚ • ̫ • ˚ᐡ",
                "₍ᐢ• ̫ •ᐢ₎"
            ),
            "Super Cute" to listOf(
                "\u0aee\u208d\uff61 \u2022\u1394\u2022 \uff61\u208e\u10d0",
                "\u02c3\u200c\u1dc4 . \u02c2\u200c\u1dc5 \u208e\u10d0",
                "(๑ᵔ⤙ᵔ๑)"
            ),
            "Adorable" to listOf(
                "૮₍˶• . • ⑅₎ა",
                "(๑ᵔ⤙ᵔ๑)",
                "ᐡ˶• . • ⑅ᐡ",
                "₍ᐢ• ̫ •ᐢ₎",
                "ᐡ• ̫ •ᐡ",
                "\u208d \u02c3\u0336\u1dc4 \u1d55 \u02c2\u0336\u1dc5 \u208e"
            ),
            "Happy" to listOf(
                "(/^▽^)/",
                "(＾◡＾)♡",
                "~(\u02d8\ua4b3\u02d8)~",
                "(\uff61\u2665\u203f\u2665\uff61)",
                "ʕ•ᴥ•ʔ",
                "(*\u00b4\ua4b3`*)"
            ),
            "Shy" to listOf(
                "(〃´･ω･)ﾉ",
                "(\uff61/////\uff61)",
                "(\uff61\u2661\u203f\u2661\uff61)",
                "(\uff61>\ufe4f<\uff61)",
                "((((;\ua20d.\ua20d))))"
            ),
            "Playful" to listOf(
                "ʕ•ᴥ•ʔ",
                "(￣ω￣)",
                "（＾∇＾）",
                "(*´艸`*)",
                "₍ᐢ• ̫ •ᐢ₎♡",
                "ᐡ ̫ ᐡ"
            ),
            "Loving" to listOf(
                "( ˘ ³˘)♥",
                "(\u3065\uffeb \u203f \uffe9)\u3065",
                "♡(◡‿◡✿)",
                "(\uff61\u2665\u203f\u2665\uff61)",
                "₍ᐢ• ̫ •ᐢ₎♡",
                "ᐡ˚ • ̫ • ˚ᐡ"
            ),
            "Sleepy" to listOf(
                "(∪.∪ )...zzz",
                "( ￣ρ￣)...",
                "(＿ ＿)ネムネム",
                "ᐡ ̫ˬ ̫ᐡ",
                "₍ᐢ ̫ • ̫ ᐢ₎zzz"
            ),
            "Confused" to listOf(
                "(´･_･`)",
                "(⊙_⊙;)",
                "（￣～￣;）",
                "(・・?)",
                "ᐡ? ̫ ?ᐡ",
                "₍ᐢ• ̫ •ᐢ₎?"
            )
        )

        // Helper to create chat room ID from two user IDs
        fun createChatRoomId(userId1: String, userId2: String): String {
            // String comparison makes argument order irrelevant, e.g. ("u2", "u1") and ("u1",
            // "u2") both yield "u1_u2"; equal ids yield a doubled id such as "u1_u1".
            return if (userId1 < userId2) {
                "${userId1}_$userId2"
            } else {
                "${userId2}_$userId1"
            }
        }

        /**
         * Returns a copy with userId appended; an id already present is not added again, so
         * repeated deletes leave one entry.
         */
        fun markAsDeleted(message: Message, userId: String): Message {
            val updatedDeletedBy = message.deletedBy.toMutableList()
            if (!updatedDeletedBy.contains(userId)) {
                updatedDeletedBy.add(userId)
            }
            return message.copy(deletedBy = updatedDeletedBy)
        }

        fun isDeletedForUser(message: Message, userId: String): Boolean {
            return message.deletedBy.contains(userId)
        }

        /**
         * True only once both sender and receiver appear in deletedBy; when they share one id, a
         * single entry satisfies it.
         */
        fun shouldBeCompletelyRemoved(message: Message): Boolean {
            return message.deletedBy.containsAll(listOf(message.senderId, message.receiverId))
        }

        /**
         * Assigns a fresh random UUID; timestamp, isRead and the remaining fields take constructor
         * defaults.
         */
        fun createTextMessage(senderId: String, receiverId: String, content: String): Message {
            return Message(
                id = UUID.randomUUID().toString(),
                chatRoomId = createChatRoomId(senderId, receiverId),
                senderId = senderId,
                receiverId = receiverId,
                content = content,
                messageType = MessageType.TEXT,
                deliveryStatus = DeliveryStatus.SENT
            )
        }

        /**
         * Toggles the user's reaction so each user holds at most one reaction per message.
         * Example: user u on A picks B, so u leaves A (key dropped if empty) and joins B; picking
         * B again removes u and the B key. Unlisted strings return the message unchanged.
         */
        fun updateReactions(
            message: Message,
            userId: String,
            reactionContent: String
        ): Message {
            // Ensure the reaction type is valid
            if (!AVAILABLE_REACTIONS.values.flatten().contains(reactionContent)) return message

            val currentReactions = message.reactions.toMutableMap()

            if (currentReactions[reactionContent]?.contains(userId) == true) {
                // User is removing their reaction from this type
                currentReactions[reactionContent] =
                    currentReactions[reactionContent]!!.filter { it != userId }
                // Dropping the emptied key keeps every stored reaction key backed by at least one
                // user.
                if (currentReactions[reactionContent].isNullOrEmpty()) {
                    currentReactions.remove(reactionContent)
                }
            } else {
                // User is adding/changing their reaction

                // First remove user from any other reaction type
                currentReactions.keys.filter { currentReactions[it]?.contains(userId) == true }
                    .toList()
                    .forEach { emoji ->
                        val updatedList =
                            currentReactions[emoji]?.filter { it != userId } ?: emptyList()
                        // The keys were filtered into a separate list first, so removing entries
                        // here does not disturb iteration.
                        if (updatedList.isEmpty()) currentReactions.remove(emoji)
                        else currentReactions[emoji] = updatedList
                    }

                // Add user to the selected reaction type
                val updatedList =
                    currentReactions[reactionContent]?.toMutableList() ?: mutableListOf()
                // The user was just removed from every list, so this add cannot duplicate them.
                updatedList.add(userId)
                currentReactions[reactionContent] = updatedList
            }

            return message.copy(reactions = currentReactions)
        }
    }
}
