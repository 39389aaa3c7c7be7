package com.example.chatflare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ColorTheme
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import unnamed.User

/**
 * Creates users/{id} from the form; [onBack] returns to login once the account is stored.
 */
@Composable
fun RegisterScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var userId by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var age by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }
    var selectedPreferences by remember { mutableStateOf(setOf<String>()) }
    var showPreferencesDialog by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    @Composable
    fun Field(label: String, value: String, password: Boolean = false, number: Boolean = false, onChange: (String) -> Unit) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text)
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Create Account", color = ColorTheme.textColor, style = MaterialTheme.typography.headlineMedium)
        Field("User ID", userId) { userId = it }
        Field("Name", name) { name = it }
        Field("Password", password, password = true) { password = it }
        Field("Confirm Password", confirmPassword, password = true) { confirmPassword = it }
        Field("Age", age, number = true) { age = it }
        Field("Country", country) { country = it }
        Button(onClick = { showPreferencesDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Select Interests (${selectedPreferences.size}/12)")
        }
        if (selectedPreferences.isNotEmpty()) {
            Text(selectedPreferences.joinToString(", "), color = ColorTheme.subtextColor)
        }
        if (errorMessage.isNotEmpty()) {
            Text(errorMessage, color = ColorTheme.errorColor)
        }
        Button(
            onClick = {
                scope.launch {
                    errorMessage = register(userId.trim(), name.trim(), password, confirmPassword, age, country.trim(), selectedPreferences) ?: ""
                    if (errorMessage.isEmpty()) onBack()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Register")
        }
        TextButton(onClick = onBack) {
            Text("Back to Login")
        }
    }

    if (showPreferencesDialog) {
        PreferencesDialog(
            availablePreferences = availablePreferences,
            selectedPreferences = selectedPreferences,
            onPreferenceToggle = { preference, isSelected ->
                if (!isSelected) selectedPreferences = selectedPreferences - preference
                else if (selectedPreferences.size < 12) selectedPreferences = selectedPreferences + preference
            },
            onDismiss = { showPreferencesDialog = false }
        )
    }
}

/**
 * Checks the form with the profile rules (a password required), refuses a taken id and stores
 * the user; returns the error to show, or null once stored.
 */
private suspend fun register(
    userId: String,
    name: String,
    password: String,
    confirmPassword: String,
    age: String,
    country: String,
    preferences: Set<String>
): String? {
    val ageValue = age.trim().toIntOrNull()
    if (userId.isEmpty() || password.isBlank() || ageValue == null || ageValue <= 0 || country.isEmpty() ||
        !validateProfileUpdate(name, password, confirmPassword, preferences)
    ) {
        return "Please check your inputs"
    }
    return try {
        val document = FirebaseFirestore.getInstance().collection("users").document(userId)
        if (document.get().await().exists()) return "This user ID is already taken"
        document.set(
            User(
                id = userId,
                name = name,
                age = ageValue,
                country = country,
                preferences = preferences.toList(),
                lastSeen = System.currentTimeMillis(),
                password = hashPassword(password)
            )
        ).await()
        null
    } catch (e: Exception) {
        "Registration failed: ${e.message}"
    }
}
