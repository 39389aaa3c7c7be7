/*
 * Treats a user as logged in when either stored user ID key exists, and on logout removes the
 * saved credentials and publishes Unauthenticated to the shared AuthStateManager. One instance is
 * built lazily and reused.
 */
package com.example.chatflare

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthenticationManager private constructor(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE)
    private val authStateManager = AuthStateManager.getInstance()

    companion object {
        @Volatile
        private var instance: AuthenticationManager? = null

        fun getInstance(context: Context): AuthenticationManager {
            return instance ?: synchronized(this) {
                // Keeping only the application context stops the singleton from holding an
                // Activity beyond its lifetime.
                instance ?: AuthenticationManager(context.applicationContext).also { instance = it }
            }
        }
    }

    suspend fun checkAuthentication(): Boolean {
        return withContext(Dispatchers.IO) {
            val userId = sharedPreferences.getString("USER_ID", null)
            val rememberedUserId = sharedPreferences.getString("REMEMBERED_USER_ID", null)
            // A remembered ID alone is enough, so a user with only REMEMBERED_USER_ID set still
            // counts as authenticated.
            userId != null || rememberedUserId != null
        }
    }

    fun logout() {
        sharedPreferences.edit().apply {
            remove("USER_ID")
            remove("REMEMBERED_USER_ID")
            remove("REMEMBERED_PASSWORD")
            // apply() writes to disk asynchronously, so the state below may update before the
            // removals are persisted.
            apply()
        }
        authStateManager.updateAuthState(AuthState.Unauthenticated)
    }
}
