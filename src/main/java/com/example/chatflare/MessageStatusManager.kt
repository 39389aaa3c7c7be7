package com.example.chatflare

import com.example.chatflare.msgdataClass.Message.DeliveryStatus
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.util.concurrent.ConcurrentHashMap

class MessageStatusManager {
    private var updateJob: Job? = null
    // Written from the caller's thread and from the IO coroutine, so both are concurrent.
    private val pendingUpdates = ConcurrentHashMap<String, DeliveryStatus>()
    private val processedMessages = ConcurrentHashMap.newKeySet<String>()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun scheduleUpdate(messageId: String, status: DeliveryStatus, db: FirebaseFirestore) {
        // Check if the message has already been processed
        if (processedMessages.contains("$messageId:$status")) {
            return
        }

        // Check if we need to update based on current status
        val currentStatus = pendingUpdates[messageId]
        if (currentStatus != null && !shouldUpdateStatus(currentStatus, status)) {
            return
        }

        pendingUpdates[messageId] = status
        
        // Cancel existing job if any
        updateJob?.cancel()
        
        // Schedule new update
        updateJob = coroutineScope.launch {
            delay(500) // Debounce for 500ms
            processPendingUpdates(db)
        }
    }

    private fun shouldUpdateStatus(current: DeliveryStatus, proposed: DeliveryStatus): Boolean {
        // Only update if the new status is "higher" in the progression
        val statusOrder = mapOf(
            DeliveryStatus.SENDING to 0,
            DeliveryStatus.FAILED to 1,
            DeliveryStatus.SENT to 2,
            DeliveryStatus.DELIVERED to 3,
            DeliveryStatus.READ to 4
        )
        // Statuses missing from the order rank as 0, and equal ranks return false, so repeating a
        // status never passes. FAILED outranks SENDING, so SENDING after FAILED is dropped.
        // DELIVERED (3) over SENT (2) passes; SENT after READ (4) does not.
        return (statusOrder[proposed] ?: 0) > (statusOrder[current] ?: 0)
    }

    private suspend fun processPendingUpdates(db: FirebaseFirestore) {
        if (pendingUpdates.isEmpty()) return

        withContext(Dispatchers.IO) {
            val batch = db.batch()
            // Entries added while the batch is built are not in this snapshot and wait for a later
            // run.
            val updatesToProcess = pendingUpdates.toMap() // Create a copy to avoid concurrent modification
            val batched = mutableListOf<String>()
            val unread = mutableListOf<String>()
            
            updatesToProcess.forEach { (messageId, status) ->
                val docRef = db.collection("messages").document(messageId)
                
                try {
                    // First check if the current status allows this update
                    val currentDoc = docRef.get().await()
                    val currentStatus = currentDoc.getString("deliveryStatus")?.let { 
                        try { DeliveryStatus.valueOf(it) } catch (e: IllegalArgumentException) { null }
                    }
                    
                    // Only update if the new status is "higher" than the current status
                    if (currentStatus == null || shouldUpdateStatus(currentStatus, status)) {
                        batch.update(docRef, mapOf(
                            "deliveryStatus" to status,
                            "isRead" to (status == DeliveryStatus.READ)
                        ))
                        batched.add("$messageId:$status")
                    }
                } catch (e: Exception) {
                    println("Failed to check message status: ${e.message}")
                    unread.add(messageId)
                }
            }

            // If the commit fails, or a message could not be read, its entry stays pending (and
            // unmarked) and is retried on the next scheduled update.
            try {
                batch.commit().await()
                // Mark the batched messages as processed
                processedMessages.addAll(batched)
                // Clear the updates that were part of this batch, unless a newer status came since
                (updatesToProcess - unread).forEach { (messageId, status) -> pendingUpdates.remove(messageId, status) }
            } catch (e: Exception) {
                println("Failed to process batch updates: ${e.message}")
            }
        }
    }

    /**
     * Writes every pending update now instead of after the debounce, with those still SENDING
     * raised to SENT.
     */
    suspend fun updatePendingMessagesToSent() {
        updateJob?.cancel()
        pendingUpdates.filterValues { it == DeliveryStatus.SENDING }.keys.forEach {
            pendingUpdates[it] = DeliveryStatus.SENT
        }
        processPendingUpdates(FirebaseFirestore.getInstance())
    }

    fun cleanup() {
        updateJob?.cancel()
        // A cancelled scope starts no new jobs, so this manager cannot be used again after
        // cleanup.
        coroutineScope.cancel()
        pendingUpdates.clear()
        processedMessages.clear()
    }
}
