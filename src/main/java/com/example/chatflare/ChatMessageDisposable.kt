/*
 * Cleans up a chat screen's effect when Compose disposes it. The block-update job is cancelled and
 * the three Firestore listeners are detached. A coroutine is then started that moves pending
 * messages to sent through the shared status manager.
 */
package com.example.chatflare

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatMessageDisposable(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val blockUpdateJob: MutableState<Job?>,
    private val messagesListener: MutableState<ListenerRegistration?>,
    private val blockListener1: MutableState<ListenerRegistration?>,
    private val blockListener2: MutableState<ListenerRegistration?>,
    private val statusManager: MessageStatusManager
) : DisposableEffectResult {
    /**
     * Any holder that is still null is skipped by the safe calls, so dispose works even if setup
     * never finished.
     */
    override fun dispose() {
        blockUpdateJob.value?.cancel()
        messagesListener.value?.remove()
        blockListener1.value?.remove()
        blockListener2.value?.remove()
        // This is launched on scope because dispose cannot suspend. It runs after the listeners
        // are gone.
        scope.launch(dispatcher) {
            statusManager.updatePendingMessagesToSent()
        }
    }
}
