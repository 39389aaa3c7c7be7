/*
 * Hosts a single screen where the signed-in user deletes their own account. The activity only
 * wraps that screen in the app theme and a full-size background surface, and all state lives in
 * the composable. The flow goes from a button to a confirmation dialog, then to a coroutine that
 * deletes the Firestore user document and logs out. If either step throws, an error line is shown
 * on the screen.
 */
package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ChatFlareTheme
import com.example.chatflare.ui.theme.ColorTheme
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class DeleteAccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ChatFlareTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = ColorTheme.background) {
                    DeleteAccountScreen()
                }
            }
        }
    }
}

/**
 * Deletes the signed-in user's document once confirmed, then signs out; logout's state change
 * sends the app to login.
 */
@Composable
private fun DeleteAccountScreen() {
    val context = LocalContext.current
    // This scope is tied to the composition, so the delete keeps running after the dialog closes
    // but is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps both values across recompositions; an empty errorMessage means no error line
    // is drawn.
    var showConfirmation by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Delete Account", color = ColorTheme.textColor, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Your profile will be removed and you will be signed out. People you chatted with " +
                "will see \"Account Deleted\". This cannot be undone.",
            color = ColorTheme.subtextColor
        )
        // Shown only after the catch block below has stored a message from a failed delete or
        // logout.
        if (errorMessage.isNotEmpty()) {
            Text(errorMessage, color = ColorTheme.errorColor)
        }
        Button(
            onClick = { showConfirmation = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ColorTheme.errorColor)
        ) {
            Text("Delete My Account")
        }
    }

    if (showConfirmation) {
        // Tapping outside the dialog or pressing back only hides it, and nothing is deleted.
        AlertDialog(
            onDismissRequest = { showConfirmation = false },
            title = { Text("Delete your account?") },
            text = { Text("This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmation = false
                    scope.launch {
                        // await suspends until Firestore finishes the delete and throws if it
                        // fails, so logout runs only after the document is gone. On any exception
                        // the user stays signed in and the message carries the exception text.
                        try {
                            FirebaseFirestore.getInstance().collection("users")
                                .document(signedInUserId(context)).delete().await()
                            AuthenticationManager.getInstance(context).logout()
                        } catch (e: Exception) {
                            errorMessage = "Failed to delete account: ${e.message}"
                        }
                    }
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmation = false }) {
                    Text("Cancel")
                }
            }
        )
    }
}
