/*
 * Loads one document from the Firestore "users" collection by the given id, checks whether the
 * signed-in user has blocked that user, and shows the profile with a message action and a block
 * action. The branch shown is picked from the state holders in order: an error message wins, then
 * a null user means still loading, else the profile. The block button calls BlockUserManager and
 * flips its own label only when the manager reports success.
 */
package com.example.chatflare

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ColorTheme
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import unnamed.User

/**
 * Another user's profile, with the actions to message them and to block or unblock them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UserProfileDetailScreen(userId: String) {
    val context = LocalContext.current
    // remember has no key, so the id read on first composition is kept for as long as the screen
    // stays composed.
    val currentUserId = remember { signedInUserId(context) }
    val blockUserManager = remember { BlockUserManager() }
    var user by remember { mutableStateOf<User?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isBlocked by remember { mutableStateOf(false) }

    // Keyed on userId, so the load and block check run again for a new id and are cancelled when
    // the screen leaves composition.
    LaunchedEffect(userId) {
        try {
            user = FirebaseFirestore.getInstance().collection("users").document(userId).get().await()
                .toObject(User::class.java)
            // toObject gives null for a document that does not exist. An unknown id therefore ends
            // on the error screen and not on an endless loading screen.
            if (user == null) errorMessage = "User not found"
        } catch (e: Exception) {
            errorMessage = "Failed to load profile: ${e.message}"
        }
        // Runs after the load, whether it succeeded or failed. The callback sets isBlocked, which
        // the button label below reads.
        blockUserManager.checkIfBlocked(currentUserId, userId) { isBlocked = it }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = ColorTheme.background) {
        // Copied to a local val so the smart cast to non-null holds in the else branch; a
        // delegated var cannot be smart cast.
        val shown = user
        when {
            errorMessage != null -> ErrorScreen(errorMessage)
            shown == null -> LoadingScreen()
            else -> Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(shown.name, color = ColorTheme.textColor, style = MaterialTheme.typography.headlineMedium)
                Text("${shown.age} years \u2022 ${shown.country}", color = ColorTheme.subtextColor)
                Text("Interests", color = ColorTheme.primaryAccent, style = MaterialTheme.typography.titleSmall)
                FlowRow(modifier = Modifier.fillMaxWidth()) {
                    shown.preferences.forEach { preference ->
                        SuggestionChip(
                            onClick = { },
                            label = { Text(preference) },
                            modifier = Modifier.padding(end = 6.dp)
                        )
                    }
                }
                // Uses the extra keys userId and userName, the same ones the chat tests pass when
                // they launch UserChatMessageActivity.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(context, UserChatMessageActivity::class.java)
                                .putExtra("userId", shown.id)
                                .putExtra("userName", shown.name)
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Message")
                }
                OutlinedButton(
                    onClick = {
                        // The label changes only once the write has succeeded.
                        val onComplete: (Boolean) -> Unit = { success -> if (success) isBlocked = !isBlocked }
                        if (isBlocked) blockUserManager.unblockUser(currentUserId, userId, onComplete)
                        else blockUserManager.blockUser(currentUserId, userId, onComplete)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (isBlocked) "Unblock" else "Block")
                }
            }
        }
    }
}
