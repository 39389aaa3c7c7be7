package com.example.chatflare

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.chatflare.msgdataClass.Message
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Shadows.shadowOf
import unnamed.User

val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

val app: Application get() = ApplicationProvider.getApplicationContext()

val session get() = app.getSharedPreferences("ChatFlare", Context.MODE_PRIVATE)

val interests = availablePreferences.take(5)

/** Stores a user document, as registration does. */
fun putUser(id: String, name: String = id, age: Int = 30, preferences: List<String> = interests): User =
    User(id, name, age, "Spain", preferences, 0L, hashPassword("Secret#123")).also {
        db.collection("users").document(id).set(it)
    }

/** Starts a session as logging in does. */
fun signIn(userId: String) {
    session.edit().putString("USER_ID", userId).commit()
    // The app's start-up check publishes its own result first.
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    } while (AuthStateManager.getInstance().authState.value == AuthState.Loading)
    AuthStateManager.getInstance().updateAuthState(AuthState.Authenticated)
}

/** Stores a message as the send path does: encrypted for its chat room. */
fun putMessage(from: String, to: String, text: String, timestamp: Long, deletedBy: List<String> = emptyList()): Message {
    val message = Message.createTextMessage(from, to, text).copy(timestamp = timestamp, deletedBy = deletedBy)
    db.collection("messages").document(message.id).set(SecureMessage.fromMessage(message, SharedMessageEncryption()))
    return message
}

inline fun <reified A : Activity> launch(vararg extras: Pair<String, String>): ActivityScenario<A> =
    ActivityScenario.launch(Intent(app, A::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } })

fun finishing(scenario: ActivityScenario<*>): Boolean {
    var finishing = false
    scenario.onActivity { finishing = it.isFinishing }
    return finishing
}

/** The class name of the next activity the app started, or null. */
fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.component?.className

fun stored(collection: String, id: String) = db.collection(collection).document(id).get().result

/** Waits for [condition], running the main thread's queue (the app's own coroutines) meanwhile. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
