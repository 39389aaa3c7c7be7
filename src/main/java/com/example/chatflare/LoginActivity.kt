package com.example.chatflare

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ChatFlareTheme
import com.example.chatflare.ui.theme.ColorTheme
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import unnamed.User

/**
 * The launcher: signs a user in with the id and password of their users/{id} document.
 */
class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ChatFlareTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = ColorTheme.background) {
                    LoginScreen(
                        onLoggedIn = {
                            startActivity(Intent(this, HomeActivity::class.java))
                            finish()
                        },
                        onRegister = { startActivity(Intent(this, RegisterActivity::class.java)) }
                    )
                }
            }
        }
    }
}

/**
 * The signed-in user's id from the session, empty when nobody is signed in.
 */
internal fun signedInUserId(context: Context): String =
    context.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE).getString("USER_ID", "") ?: ""

@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onRegister: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sharedPref = remember { context.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE) }
    var userId by remember { mutableStateOf(sharedPref.getString("REMEMBERED_USER_ID", "") ?: "") }
    var password by remember { mutableStateOf(sharedPref.getString("REMEMBERED_PASSWORD", "") ?: "") }
    var rememberMe by remember { mutableStateOf(sharedPref.contains("REMEMBERED_USER_ID")) }
    var errorMessage by remember { mutableStateOf("") }

    // A stored session (current or remembered) goes straight on.
    LaunchedEffect(Unit) {
        if (AuthenticationManager.getInstance(context).checkAuthentication()) {
            if (!sharedPref.contains("USER_ID")) {
                sharedPref.edit().putString("USER_ID", sharedPref.getString("REMEMBERED_USER_ID", "")).apply()
            }
            onLoggedIn()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("ChatFlare", color = ColorTheme.textColor, style = MaterialTheme.typography.headlineLarge)
        OutlinedTextField(
            value = userId,
            onValueChange = { userId = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("User ID") },
            singleLine = true
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = rememberMe, role = Role.Checkbox, onValueChange = { rememberMe = it }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = rememberMe, onCheckedChange = null)
            Text("Remember me", color = ColorTheme.textColor)
        }
        if (errorMessage.isNotEmpty()) {
            Text(errorMessage, color = ColorTheme.errorColor)
        }
        Button(
            onClick = {
                scope.launch {
                    errorMessage = logIn(context, userId.trim(), password, rememberMe) ?: ""
                    if (errorMessage.isEmpty()) onLoggedIn()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Login")
        }
        TextButton(onClick = onRegister) {
            Text("Create an account")
        }
    }
}

/**
 * Checks the id and password against users/{userId} and starts the session; returns the error
 * to show, or null once signed in.
 */
private suspend fun logIn(context: Context, userId: String, password: String, rememberMe: Boolean): String? {
    if (userId.isEmpty() || password.isEmpty()) return "Please enter your user ID and password"
    val user = try {
        FirebaseFirestore.getInstance().collection("users").document(userId).get().await()
            .toObject(User::class.java)
    } catch (e: Exception) {
        return "Login failed: ${e.message}"
    }
    if (user == null || !passwordMatches(password, user.password)) return "Invalid user ID or password"

    context.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE).edit().apply {
        putString("USER_ID", userId)
        if (rememberMe) {
            putString("REMEMBERED_USER_ID", userId)
            putString("REMEMBERED_PASSWORD", password)
        } else {
            remove("REMEMBERED_USER_ID")
            remove("REMEMBERED_PASSWORD")
        }
        apply()
    }
    AuthStateManager.getInstance().updateAuthState(AuthState.Authenticated)
    return null
}
