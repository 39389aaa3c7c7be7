/*
 * Publishes one app-wide authentication state, starting at Unauthenticated, through a lazily
 * created single instance.
 */
package com.example.chatflare

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AuthStateManager private constructor() {
    private val _authState = MutableStateFlow<AuthState>(AuthState.Unauthenticated)
    val authState: StateFlow<AuthState> = _authState

    companion object {
        @Volatile
        private var instance: AuthStateManager? = null

        fun getInstance(): AuthStateManager {
            // The volatile fast path skips the lock once set, and the second check stops two
            // threads creating separate instances.
            return instance ?: synchronized(this) {
                instance ?: AuthStateManager().also { instance = it }
            }
        }
    }

    fun updateAuthState(state: AuthState) {
        // StateFlow ignores a value equal to the current one, so repeating a state emits nothing.
        _authState.value = state
    }
}
