/*
 * Sends one text message through Firestore. The receiver's user document is looked up first, and
 * only if it exists is the trimmed text built into a Message, encrypted into a SecureMessage and
 * written under messages/{id}. Results arrive in Firestore listeners after the function has
 * returned, so isSending stays true until a listener or an early exit clears it on the main
 * thread.
 */
package com.example.chatflare

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.chatflare.msgdataClass.Message
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun sendChatMessage(
    text: String,
    receiverId: String,
    db: FirebaseFirestore,
    handleError: (String, Exception?) -> Job,
    scope: CoroutineScope,
    isSending: MutableState<Boolean>,
    lastSentTime: MutableLongState,
    iBlockedUser: MutableState<Boolean>,
    userBlockedMe: MutableState<Boolean>,
    showBlockedError: MutableState<Boolean>,
    currentUserId: String,
    encryptionManager: SharedMessageEncryption,
    dispatcher: CoroutineDispatcher,
    messageText: MutableState<String>,
    statusManager: MessageStatusManager
) {
    // The throttle measures from this time: with lastSentTime at 10_000, a call at 10_600 gives
    // 600 < 1000 and is ignored, while a call at 11_000 passes.
    val currentTime = System.currentTimeMillis()
    // Ignore the request while a send is in progress, within one second of the last send, or for blank text
    if (isSending.value || currentTime - lastSentTime.longValue < 1000 || text.isBlank()) {
        return
    }
    withContext(Dispatchers.Main) {
        setSendingTrue(isSending)
    }
    // This is recorded before the block check, so a blocked attempt also starts the one-second
    // window.
    lastSentTime.longValue = currentTime
    // The try covers only the steps that run before checkUserExists returns; exceptions thrown
    // later inside the Firestore listeners are not caught here.
    try {
        if (iBlockedUser.value || userBlockedMe.value) {
            withContext(Dispatchers.Main) {
                showBlockedErrorAndStopSending(showBlockedError, isSending)
            }
            return
        }
        // The rest runs in the lookup callback, after this function has returned. A failed lookup
        // also reports false and is shown as a deleted account.
        checkUserExists(receiverId, db) { exists ->
            if (!exists) {
                handleError("This user has deleted their account.", null)
                scope.launch(Dispatchers.Main) {
                    clearSendingFlag(isSending)
                }
                return@checkUserExists
            }
            val trimmedText = text.trim()
            if (trimmedText.isEmpty()) {
                scope.launch(Dispatchers.Main) {
                    clearSendingFlagFinal(isSending)
                }
                return@checkUserExists
            }
            val message = Message.createTextMessage(currentUserId, receiverId, trimmedText)
            val secureMessage = SecureMessage.fromMessage(message, encryptionManager)
            db.collection("messages").document(message.id)
                .set(secureMessage)
                .addOnSuccessListener {
                    scope.launch(Dispatchers.Main) {
                        // messageText is passed only on a successful write, so a failed send
                        // leaves the typed text in place.
                        clearMessageAndSendingFlag(messageText, isSending)
                    }
                    scope.launch(dispatcher) {
                        scheduleSentStatus(statusManager, message, db)
                    }
                }
                .addOnFailureListener { e ->
                    handleError("Failed to send message", e)
                    scope.launch(dispatcher) {
                        scheduleFailedStatus(statusManager, message, db)
                    }
                    scope.launch(Dispatchers.Main) {
                        clearSendingFlagAfterFailure(isSending)
                    }
                }
        }
    } catch (e: Exception) {
        handleError("Error sending message", e)
        scope.launch(Dispatchers.Main) {
            stopSending(isSending)
        }
    }
}

/**
 * Reports whether users/{userId} exists; a failed read reports false.
 */
fun checkUserExists(userId: String, db: FirebaseFirestore, onResult: (Boolean) -> Unit) {
    // Callers get exactly one callback, either the existence result or false on failure, so a
    // network error looks the same as a missing user.
    db.collection("users").document(userId).get()
        .addOnSuccessListener { onResult(it.exists()) }
        .addOnFailureListener { onResult(false) }
}
