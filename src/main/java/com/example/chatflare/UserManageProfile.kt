/*
 * A Compose screen for editing the signed-in user's Firestore profile: name, an optional new
 * password and a set of interests. On first composition it reads the user id from shared
 * preferences and copies that user's document into local Compose state. Interest choices go
 * through PreferencesDialog, which only reports taps; ProfileScreen decides whether to accept each
 * one and enforces a cap of 12. Saving runs validateProfileUpdate first, then updateUserProfile,
 * which writes the name and interests and, only when a password was typed, a salted PBKDF2 string
 * from hashPassword. passwordMatches checks a password against that stored form by hashing it
 * again with the stored salt.
 */
package com.example.chatflare

import android.content.Context
import android.util.Base64
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ColorTheme
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import unnamed.User
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The interests a user chooses from, on the profile and the registration screens.
 */
internal val availablePreferences = listOf(
    "Anime", "Manga", "WebComic", "Reading",
    "Gaming", "Music", "Sports", "Travel", "Cooking", "Photography",
    "Art", "Technology", "Movies", "Fitness", "Dancing",
    "Writing", "Nature", "Fashion", "Gardening", "DIY Crafts",
    "Meditation", "Yoga", "Hiking", "Cycling", "Blogging",
    "Vlogging", "Fishing", "Board Games", "Collecting", "Astronomy",
    "Martial Arts", "Bird Watching", "Volunteering", "Camping", "Baking",
    "Calligraphy", "Graphic Design", "Programming", "Startups", "Interior Design",
    "Podcasting", "Public Speaking", "Learning Languages", "Debating", "History",
    "Finance", "Robotics", "3D Printing", "Pet Care", "Gaming Development",
    "Entrepreneurship", "Magic Tricks", "Social Activism"
)

/**
 * All form state lives in remembered values, so edits survive recomposition. The user id is read
 * from the same shared-preferences key here and in updateUserProfile, so the load and the save
 * target the same document.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen() {
    val context = LocalContext.current
    // The scope is tied to this composition, so a save started from the button is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()

    var showSuccessMessage by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // A set, so toggling the same interest twice cannot store a duplicate; it becomes a list only
    // when written.
    var selectedPreferences by remember { mutableStateOf(setOf<String>()) }
    var errorMessage by remember { mutableStateOf("") }
    var showPreferencesDialog by remember { mutableStateOf(false) }
    // Stays null if the document cannot be mapped to User, and the fields then keep their empty
    // defaults.
    var currentUser by remember { mutableStateOf<User?>(null) }

    // Load user data
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this load runs once when the screen enters composition;
        // await suspends without blocking the UI thread, and any failure only sets the error text.
        try {
            val sharedPref = context.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE)
            val userId = sharedPref.getString("USER_ID", "") ?: ""
            val userDoc = db.collection("users").document(userId).get().await()
            currentUser = userDoc.toObject(User::class.java)

            // Copying into name and selectedPreferences overwrites anything typed before the load
            // finished.
            currentUser?.let { user ->
                name = user.name
                selectedPreferences = user.preferences.toSet()
            }
        } catch (e: Exception) {
            errorMessage = "Failed to load profile"
        }
    }


    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ColorTheme.textColor,
        unfocusedTextColor = ColorTheme.textColor,
        focusedBorderColor = ColorTheme.primaryAccent,
        unfocusedBorderColor = ColorTheme.subtextColor,
        cursorColor = ColorTheme.primaryAccent
    )

    Scaffold(
        topBar = {
            Text(
                text = "Manage Profile",
                color = ColorTheme.textColor,
                modifier = Modifier.padding(16.dp)
            )
        },
        containerColor = ColorTheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text ("Name") },
                singleLine = true,
                colors = textFieldColors
            )

            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text ("New Password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                colors = textFieldColors
            )

            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text ("Confirm New Password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                colors = textFieldColors
            )

            Button(
                onClick = { showPreferencesDialog = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ColorTheme.primaryAccent,
                    contentColor = ColorTheme.textColor
                )
            ) {
                // The count is shown against the cap of 12 enforced in the toggle callback.
                // Validation separately needs at least 5, so a save at 3/12 fails.
                Text("Update Preferences (${selectedPreferences.size}/12)")
            }

            if (selectedPreferences.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp, horizontal = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // These chips are read-only because their onClick is empty; interests can be
                    // removed only in the dialog.
                    selectedPreferences.forEach { preference ->
                        SuggestionChip(
                            onClick = { },
                            label = { Text(preference) },
                            modifier = Modifier.padding(4.dp)

                        )
                    }
                }
            }

            if (errorMessage.isNotEmpty()) {
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(vertical = 16.dp,horizontal = 0.dp)
                )
            }

            AnimatedVisibility(visible = showSuccessMessage) {
                Text(
                    text = "Profile updated successfully!",
                    color = ColorTheme.primaryAccent,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }

            Button(
                onClick = {
                    scope.launch {
                        // A false result returns before any write, so Firestore is never touched
                        // with invalid input.
                        if (validateProfileUpdate(name, password, confirmPassword, selectedPreferences)) {
                            val saved = updateUserProfile(
                                context = context,
                                db = db,
                                name = name,
                                password = password,
                                preferences = selectedPreferences.toList()
                            )
                            // Success clears the error and failure hides the success text, so only
                            // one of the two messages is shown at a time.
                            errorMessage = if (saved) "" else "Failed to update profile"
                            showSuccessMessage = saved
                        } else {
                            errorMessage = "Please check your inputs"
                            showSuccessMessage = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ColorTheme.primaryAccent,
                    contentColor = ColorTheme.textColor
                )
            ) {
                Text("Save Changes")
            }
        }
    }

    if (showPreferencesDialog) {
        PreferencesDialog(
            availablePreferences = availablePreferences,
            selectedPreferences = selectedPreferences,
            onPreferenceToggle = { preference, isSelected ->
                selectedPreferences = when {
                    // For example, with 12 selected, tapping a 13th chip reaches else and the set
                    // is unchanged, so that chip stays unselected.
                    isSelected && selectedPreferences.size < 12 -> selectedPreferences + preference
                    !isSelected -> selectedPreferences - preference
                    else -> selectedPreferences
                }
            },
            onDismiss = { showPreferencesDialog = false }
        )
    }
}

/**
 * Stateless dialog that keeps no selection of its own. It renders one FilterChip per available
 * interest and reports each tap to the caller as the interest and the state it asks for. Done and
 * an outside dismissal both call onDismiss, and there is no cancel, so toggles already accepted
 * stay.
 */
@Composable
fun PreferencesDialog(
    availablePreferences: List<String>,
    selectedPreferences: Set<String>,
    onPreferenceToggle: (String, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Select Preferences")
        },
        text = {
            LazyColumn {
                // LazyColumn composes only the rows on screen, which suits the long interest list.
                items(availablePreferences) { preference ->
                    val isSelected = preference in selectedPreferences
                    // A tap asks for the opposite of isSelected; the chip changes only after the
                    // caller's new set recomposes the dialog.
                    FilterChip(
                        selected = isSelected,
                        onClick = { onPreferenceToggle(preference, !isSelected) },
                        label = { Text(preference) }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Done")
            }
        },
        dismissButton = null
    )
}

/**
 * Returns false at the first failed rule, so the caller learns only that something failed, not
 * which rule. A blank password, including one made only of spaces, skips every password check,
 * including the match with confirmPassword. For example, "Abcdef1!" passes all password checks,
 * while "abcdef1!" fails the uppercase check. Any character that is not a letter or a digit, a
 * space included, satisfies the special-character rule.
 */
internal fun validateProfileUpdate(
    name: String,
    password: String,
    confirmPassword: String,
    preferences: Set<String>
): Boolean {
    // Name cannot be empty
    if (name.isBlank()) return false

    // Password validation - only if a new password is entered
    if (password.isNotBlank()) {
        // Check password length
        if (password.length < 8) return false

        // Check for uppercase letters
        if (!password.any { it.isUpperCase() }) return false

        // Check for lowercase letters
        if (!password.any { it.isLowerCase() }) return false

        // Check for numbers
        if (!password.any { it.isDigit() }) return false

        // Check for special characters
        if (!password.any { !it.isLetterOrDigit() }) return false

        // Check if passwords match
        if (password != confirmPassword) return false
    }

    // Check preferences
    if (preferences.size < 5) return false

    // Reached only with a non-blank name, a password that is blank or passes every rule, and at
    // least 5 preferences. There is no upper bound here; the cap of 12 lives in the toggle.
    return true
}

/**
 * Whether the update was stored.
 */
private suspend fun updateUserProfile(
    context: Context,
    db: FirebaseFirestore,
    name: String,
    password: String?,
    preferences: List<String>
): Boolean {
    val sharedPref = context.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE)
    // Same file and key as the load in ProfileScreen; a missing entry gives the default of an
    // empty string.
    val userId = sharedPref.getString("USER_ID", "") ?: ""

    return try {
        // update changes only the listed fields and leaves the rest of the document as it is.
        // Firestore's update fails if the document does not exist, so the save then returns false.
        val updateData = mutableMapOf<String, Any>(
            "name" to name,
            "preferences" to preferences
        )

        // A blank password leaves the stored password field unchanged, so the user keeps the old
        // one.
        if (!password.isNullOrBlank()) {
            // Each save draws a new random salt, so saving the same password twice stores
            // different strings.
            updateData["password"] = hashPassword(password)
        }

        db.collection("users").document(userId)
            .update(updateData)
            .await()
        true
    } catch (e: Exception) {
        // Every exception, including a failed await, becomes false, which ProfileScreen shows as
        // "Failed to update profile".
        e.printStackTrace()
        false
    }
}

/**
 * The stored form of a password: a random salt and the password's PBKDF2 hash with it, as
 * "salt:hash" in Base64.
 */
internal fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
    val spec = PBEKeySpec(password.toCharArray(), salt, 100_000, 256)
    // 100,000 iterations of HMAC-SHA1 with a requested length of 256 bits give a 32-byte hash.
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
    // NO_WRAP keeps each part on one line. The 16-byte default salt encodes to 24 characters and
    // the 32-byte hash to 44, so the result is 69 characters with a single colon. Base64 output
    // never contains a colon, so splitting at the first one recovers the salt.
    return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
}

/** Whether [password] is the one that [hashPassword] turned into [stored]. */
internal fun passwordMatches(password: String, stored: String): Boolean {
    // The salt is the text before the first colon. With no colon, the default empty part decodes
    // to no bytes and the check below returns false.
    val salt = Base64.decode(stored.substringBefore(':', ""), Base64.NO_WRAP)
    // Hashing again with the stored salt rebuilds the exact "salt:hash" string for the right
    // password, so the whole strings are compared as bytes with MessageDigest.isEqual.
    return salt.isNotEmpty() && MessageDigest.isEqual(hashPassword(password, salt).toByteArray(), stored.toByteArray())
}
