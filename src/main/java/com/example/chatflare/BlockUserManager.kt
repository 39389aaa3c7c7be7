/*
 * Records, removes and queries one-way blocks between two user ids as documents in the Firestore
 * "blocked_users" collection. Each block is stored under a document id made of the blocker id, an
 * underscore and the blocked id. Because of this, blockUser, unblockUser and both checks build the
 * same key and read or write one document directly, with no query. Every method answers through
 * its callback once the asynchronous Firestore call finishes, instead of returning a value.
 */
package com.example.chatflare

import com.google.firebase.firestore.FirebaseFirestore
import unnamed.BlockedUser

class BlockUserManager {
    private val db = FirebaseFirestore.getInstance()

    fun blockUser(
        blockerId: String,
        blockedId: String,
        onComplete: (Boolean) -> Unit
    ) {
        // Empty ids would build keys such as "_b", so the callback gets false and Firestore is
        // never touched.
        if (blockerId.isEmpty() || blockedId.isEmpty()) {
            onComplete(false)
            return
        }

        // For blocker "a" and blocked "b" the key is "a_b"; blocking the same pair again
        // overwrites that one document rather than adding a duplicate.
        val blockedUser = BlockedUser(
            id = "${blockerId}_${blockedId}",
            blockerId = blockerId,
            blockedId = blockedId
        )

        db.collection("blocked_users")
            .document(blockedUser.id)
            .set(blockedUser)
            .addOnSuccessListener {
                onComplete(true)
            }
            .addOnFailureListener { e ->
                onComplete(false)
            }
    }

    // Unblock a user
    fun unblockUser(
        blockerId: String,
        blockedId: String,
        onComplete: (Boolean) -> Unit
    ) {
        if (blockerId.isEmpty() || blockedId.isEmpty()) {
            onComplete(false)
            return
        }

        // This rebuilds the key that blockUser wrote, so only the blocker-to-blocked direction is
        // removed and a block in the other direction stays.
        val blockedUserId = "${blockerId}_${blockedId}"

        db.collection("blocked_users")
            .document(blockedUserId)
            .delete()
            .addOnSuccessListener {
                onComplete(true)
            }
            .addOnFailureListener { e ->
                onComplete(false)
            }
    }
    fun checkIfBlocked(
        senderId: String,
        receiverId: String,
        onResult: (Boolean) -> Unit
    ) {
        if (senderId.isEmpty() || receiverId.isEmpty()) {
            onResult(false)
            return
        }

        // Both directions are read one after the other. The second read starts only when the first
        // finds no document, so a match on the first read costs only one read. A failure on either
        // read reports false, the same as not blocked.
        val blockedId1 = "${senderId}_${receiverId}"
        val blockedId2 = "${receiverId}_${senderId}"

        // First check if senderId has blocked receiverId
        db.collection("blocked_users")
            .document(blockedId1)
            .get()
            .addOnSuccessListener { doc1 ->
                if (doc1.exists()) {
                    onResult(true)
                    return@addOnSuccessListener
                }

                // Then check if receiverId has blocked senderId
                db.collection("blocked_users")
                    .document(blockedId2)
                    .get()
                    .addOnSuccessListener { doc2 ->
                        onResult(doc2.exists())
                    }
                    .addOnFailureListener {
                        onResult(false)
                    }
            }
            .addOnFailureListener {
                onResult(false)
            }
    }

    /**
     * Works like checkIfBlocked, but the second value says who blocked: (true, false) when the
     * sender blocked the receiver, and (true, true) when only the receiver blocked the sender. If
     * both blocked each other, the first read wins and gives (true, false).
     */
    fun checkBlockStatus(
        senderId: String,
        receiverId: String,
        onResult: (isBlocked: Boolean, isBlockedByReceiver: Boolean) -> Unit
    ) {
        if (senderId.isEmpty() || receiverId.isEmpty()) {
            onResult(false, false)
            return
        }

        val blockedId1 = "${senderId}_${receiverId}"
        val blockedId2 = "${receiverId}_${senderId}"

        // First check if senderId has blocked receiverId
        db.collection("blocked_users")
            .document(blockedId1)
            .get()
            .addOnSuccessListener { doc1 ->
                if (doc1.exists()) {
                    onResult(true, false) // Blocked by sender
                    return@addOnSuccessListener
                }

                // Then check if receiverId has blocked senderId
                db.collection("blocked_users")
                    .document(blockedId2)
                    .get()
                    .addOnSuccessListener { doc2 ->
                        if (doc2.exists()) {
                            onResult(true, true) // Blocked by receiver
                        } else {
                            onResult(false, false) // Not blocked
                        }
                    }
                    .addOnFailureListener {
                        onResult(false, false)
                    }
            }
            .addOnFailureListener {
                onResult(false, false)
            }
    }
}
