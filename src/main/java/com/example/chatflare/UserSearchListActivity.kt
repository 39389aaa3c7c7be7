/*
 * Shows a user search screen. It loads every document in the Firestore "users" collection once and
 * keeps the signed-in user out of the list. The remaining users are filtered by the text in
 * searchQuery, and each match is shown as a card with the preferences it shares with the signed-in
 * user. SearchHeader in CustomHeader writes searchQuery. MainContent reads it during composition,
 * so each edit recomposes the list without fetching again.
 */
package com.example.chatflare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import unnamed.User

class UserSearchListActivity : BaseActivity() {
    /**
     * The text typed into SearchHeader, read by MainContent.
     */
    private val searchQuery = mutableStateOf("")

    @Composable
    override fun MainContent(padding: PaddingValues) {
        val context = LocalContext.current
        val currentUserId = remember { signedInUserId(context) }
        var users by remember { mutableStateOf(emptyList<User>()) }
        // The Unit key runs the fetch once while MainContent stays in composition, so later edits
        // to the query filter the list already loaded.
        LaunchedEffect(Unit) {
            // Any failure in the fetch or the conversion leaves an empty list. Documents that
            // toObject maps to null are dropped.
            users = try {
                FirebaseFirestore.getInstance().collection("users").get().await()
                    .documents.mapNotNull { it.toObject(User::class.java) }
            } catch (e: Exception) {
                emptyList()
            }
        }
        // This is null while loading or if the signed-in id is not among the loaded users, and it
        // is passed on to getCommonPreferences either way.
        val currentUser = users.find { it.id == currentUserId }
        // The query is trimmed and compared without case, so "  ann " matches "Joanne". A blank
        // query matches every other user.
        val matches = users.filter {
            it.id != currentUserId && it.name.contains(searchQuery.value.trim(), ignoreCase = true)
        }

        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The placeholder also shows before the fetch finishes, because users starts empty.
            if (matches.isEmpty()) {
                EmptyUserList()
            } else {
                LazyColumn(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(matches) { user ->
                        UserCard(user = user, commonPreferences = getCommonPreferences(currentUser, user))
                    }
                }
            }
        }
    }

    override val hasCustomHeader = true

    @Composable
    override fun CustomHeader() {
        SearchHeader(searchQuery)
    }
}
