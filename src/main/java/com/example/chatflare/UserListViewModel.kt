/*
 * Loads the signed-in user's profile from Firestore and builds a list of at most 15 other users,
 * publishing loading, error, results and the current user through one StateFlow. fetchUsers reads
 * the stored id, fetches that user's document, then passes it to fetchMatchingUsersAsync, which
 * ranks nearby-age users by shared preferences and pads with random users.
 * calculatePreferenceMatch scores each pair for both filtering and sorting.
 */
package com.example.chatflare

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await
import unnamed.User

class UserListViewModel : ViewModel() {
    internal val db = FirebaseFirestore.getInstance()

    private val _uiState = MutableStateFlow(UserListState())
    val uiState: StateFlow<UserListState> = _uiState

    fun fetchUsers(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)
                // A missing or empty stored id ends the load with an error before any Firestore
                // read.
                val userId = context.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE)
                    .getString("USER_ID", "") ?: ""
                if (userId.isEmpty()) {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = "User ID not found")
                    return@launch
                }
                val userDoc = withContext(Dispatchers.IO) {
                    db.collection("users").document(userId).get().await()
                }
                // A missing document yields a null user, which makes the match list empty.
                val currentUser = userDoc.toObject(User::class.java)
                val users = fetchMatchingUsersAsync(currentUser)
                _uiState.value = _uiState.value.copy(users = users, isLoading = false, currentUser = currentUser)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Failed to load user data: ${e.message}")
            }
        }
    }

    private suspend fun fetchMatchingUsersAsync(user: User?): List<User> {
        if (user == null) return emptyList()
        // The age window is inclusive; for age 30 it is 25 through 35.
        val minAge = user.age - 5
        val maxAge = user.age + 5
        val requiredMatches = 15
        // A query failure yields an empty list, with the error shown in its place.
        return try {
            // Users scoring above 0.3 are kept, highest score first; the current user is dropped
            // by id.
            val matchedUsers = withContext(Dispatchers.IO) {
                db.collection("users")
                    .whereGreaterThanOrEqualTo("age", minAge)
                    .whereLessThanOrEqualTo("age", maxAge)
                    .get().await()
            }.documents.mapNotNull { it.toObject(User::class.java) }
                .filter { it.id != user.id && calculatePreferenceMatch(user, it) > 0.3 }
                .sortedByDescending { calculatePreferenceMatch(user, it) }
            if (matchedUsers.size >= requiredMatches) return matchedUsers.take(requiredMatches)
            // Fill the remaining slots with random users not already matched
            val extraUsers = withContext(Dispatchers.IO) {
                // This reads the whole collection, then excludes the current user and anyone
                // already matched.
                db.collection("users").get().await()
            }.documents.mapNotNull { it.toObject(User::class.java) }
                .filter { it.id != user.id && it.id !in matchedUsers.map { u -> u.id } }
                .shuffled()
                .take(requiredMatches - matchedUsers.size)
            matchedUsers + extraUsers
        } catch (e: Exception) {
            // The caller later clears isLoading but keeps this error, since copy preserves it.
            _uiState.value = _uiState.value.copy(error = "Failed to load user data: ${e.message}")
            emptyList()
        }
    }

    /**
     * Distinct shared preferences divided by the longer list; 2 shared with sizes 4 and 5 gives
     * 0.4. Two empty lists give NaN, which fails the 0.3 test.
     */
    internal fun calculatePreferenceMatch(user1: User, user2: User): Double {
        return user1.preferences.intersect(user2.preferences.toSet()).size.toDouble() /
            maxOf(user1.preferences.size, user2.preferences.size)
    }
}
