/*
 * Three mutually exclusive authentication states, shared as singleton objects.
 */
package com.example.chatflare

sealed class AuthState {
    data object Authenticated : AuthState()
    data object Unauthenticated : AuthState()
    data object Loading : AuthState()
}
