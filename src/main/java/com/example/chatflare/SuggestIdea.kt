/*
 * A Compose screen lets the user type a suggestion of up to 200 characters and store it in the
 * Firestore "suggestions" collection, with one suggestion per user. SuggestIdeaScreen keeps the
 * text, a loading flag and a submitted flag in remembered state. Its Submit button starts a
 * coroutine that calls submitIdea. That function reads the user id from shared preferences,
 * queries for an earlier suggestion with that id, and adds a new document only if none is found.
 * The outcome comes back through a callback that clears the loading flag and, on success, replaces
 * the form with a thank-you message.
 */
package com.example.chatflare

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ColorTheme
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SuggestIdeaScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var ideaText by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // Nothing sets this back to false, so once it turns true the form stays hidden while this
    // composition lives.
    var hasSubmitted by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Suggest an Idea") }
            )
        },
        containerColor = ColorTheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "Share Your Idea",
                color = ColorTheme.textColor,
                style = MaterialTheme.typography.headlineMedium
            )

            if (!hasSubmitted) {
                TextField(
                    value = ideaText,
                    onValueChange = { if (it.length <= 200) ideaText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    label = { Text("Your idea") },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = ColorTheme.textColor,
                        unfocusedTextColor = ColorTheme.textColor,
                        focusedContainerColor = ColorTheme.surfaceColor,
                        unfocusedContainerColor = ColorTheme.surfaceColor,
                        cursorColor = ColorTheme.primaryAccent,
                        focusedLabelColor = ColorTheme.primaryAccent,
                        unfocusedLabelColor = ColorTheme.subtextColor
                    )
                )

                Text(
                    "${ideaText.length}/200",
                    modifier = Modifier.align(Alignment.End),
                    color = ColorTheme.subtextColor,
                    style = MaterialTheme.typography.bodySmall
                )

                Button(
                    onClick = {
                        scope.launch {
                            // Setting this before the suspending call disables the button through
                            // its enabled condition, so a second tap cannot start another query
                            // and write while one is running.
                            isLoading = true
                            submitIdea(context, ideaText) { success ->
                                isLoading = false
                                // On failure hasSubmitted stays false, so the form remains and the
                                // user can try again. That includes the case where a suggestion
                                // already exists.
                                if (success) {
                                    hasSubmitted = true
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = ideaText.isNotEmpty() && !isLoading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ColorTheme.primaryAccent
                    )
                ) {
                    Text("Submit")
                }
            } else {
                Text(
                    "Thank you for your suggestion!",
                    color = ColorTheme.textColor,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            // This sits outside the if/else, so the spinner appears below whichever branch is
            // showing.
            if (isLoading) {
                CircularProgressIndicator(
                    color = ColorTheme.primaryAccent
                )
            }
        }
    }
}

/**
 * Each path, whether duplicate, success or exception, calls onComplete exactly once, so the
 * caller's loading flag is always cleared.
 */
private suspend fun submitIdea(context: Context, idea: String, onComplete: (Boolean) -> Unit) {
    try {
        val db = FirebaseFirestore.getInstance()
        val sharedPref = context.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE)
        // The elvis operator turns a null from getString into a non-null String for the query and
        // the stored map.
        val userId = sharedPref.getString("USER_ID", "") ?: ""

        // Each user may submit only one suggestion
        val existingIdea = db.collection("suggestions")
            .whereEqualTo("userId", userId)
            .get()
            .await()

        // A non-empty result means at least one document already has this userId, so nothing is
        // written.
        if (!existingIdea.isEmpty) {
            Toast.makeText(context, "You have already submitted an idea", Toast.LENGTH_LONG).show()
            onComplete(false)
            return
        }

        // The timestamp is the device clock in epoch milliseconds, not a server-assigned time.
        val suggestion = hashMapOf(
            "userId" to userId,
            "idea" to idea,
            "timestamp" to System.currentTimeMillis()
        )

        // add() lets Firestore generate the document id. The userId field, not the id, is what the
        // duplicate query above matches on.
        db.collection("suggestions")
            .add(suggestion)
            .await()

        Toast.makeText(context, "Suggestion submitted successfully", Toast.LENGTH_SHORT).show()
        onComplete(true)
    } catch (e: Exception) {
        // A failure in either awaited call, the query or the write, ends up here. If e.message is
        // null, the string template prints the text "null".
        Toast.makeText(context, "Error submitting suggestion: ${e.message}", Toast.LENGTH_LONG).show()
        onComplete(false)
    }
}
