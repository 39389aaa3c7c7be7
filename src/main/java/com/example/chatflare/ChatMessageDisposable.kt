package com.example.chatflare

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatMessageDisposable(
    private val scope: CoroutineScope,
    private val dispatcher: kotlinx.coroutines.CoroutineDispatcher,
    private val blockUpdateJobDelegate: MutableState<Job?>,
    private val messagesListenerDelegate: MutableState<com.google.firebase.firestore.ListenerRegistration?>,
    private val blockListener1Delegate: MutableState<com.google.firebase.firestore.ListenerRegistration?>,
    private val blockListener2Delegate: MutableState<com.google.firebase.firestore.ListenerRegistration?>,
    private val statusManager: MessageStatusManager
) : DisposableEffectResult {
    override fun dispose() {
        // Cancels the job and removes the three listeners; each null holder is skipped.
        blockUpdateJobDelegate.value?.cancel()
        messagesListenerDelegate.value?.remove()
        blockListener1Delegate.value?.remove()
        blockListener2Delegate.value?.remove()
        // dispose() cannot suspend, so the pending-to-sent update is launched on the given scope
        // and dispatcher.
        scope.launch(dispatcher) {
            statusManager.updatePendingMessagesToSent()
        }
    }
}
