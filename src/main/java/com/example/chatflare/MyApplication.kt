/*
 * Runs once per process to start an authentication check and to send the user to the login screen
 * whenever the shared AuthStateManager reports Unauthenticated. onCreate must set instance and
 * authManager before launching the two Main-thread coroutines that use them. The check publishes
 * Loading, then Authenticated or Unauthenticated. The collector reacts to that state whatever sets
 * it. The activity lifecycle callbacks keep a weak reference to the most recent activity, so the
 * redirect can start from it.
 */
package com.example.chatflare

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyApplication : Application(), Application.ActivityLifecycleCallbacks, LifecycleObserver {
    lateinit var authManager: AuthenticationManager
    var currentActivityRef: WeakReference<Activity>? = null
    private var isInitialAuthCheckDone = false
    /**
     * Runs on the main thread and lives with the process, because nothing here cancels it.
     */
    private val applicationScope = CoroutineScope(Dispatchers.Main)
    private val authStateManager = AuthStateManager.getInstance()

    companion object {
        @Volatile
        private var instance: MyApplication? = null
        // Throws if called before onCreate has assigned instance.
        fun getInstance(): MyApplication = instance
            ?: throw IllegalStateException("Application instance is not initialized!")
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that code run later in onCreate can already reach the application
        // through getInstance.
        instance = this
        authManager = AuthenticationManager.getInstance(this)
        registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        val settings = FirebaseFirestoreSettings.Builder().build()
        Firebase.firestore.firestoreSettings = settings
        // The checker is created and started only on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) AppVersionChecker(this).start()
        // The flag is set only at the end of the launched check, so on a fresh instance this
        // branch always runs.
        if (!isInitialAuthCheckDone) performInitialAuthCheck()
        observeAuthState()
    }

    private fun performInitialAuthCheck() {
        applicationScope.launch {
            authStateManager.updateAuthState(AuthState.Loading)
            // The check runs off the main thread, and its result resumes on Main so both state
            // updates happen there.
            val isAuthenticated = withContext(Dispatchers.IO) {
                authManager.checkAuthentication()
            }
            authStateManager.updateAuthState(
                if (isAuthenticated) AuthState.Authenticated
                else AuthState.Unauthenticated
            )
            // Set only after the final state has been published.
            isInitialAuthCheckDone = true
        }
    }

    private fun observeAuthState() {
        applicationScope.launch {
            // The collector suspends for the life of the scope. Only Unauthenticated triggers
            // work, and every other state is ignored.
            authStateManager.authState.collect { state ->
                when (state) {
                    is AuthState.Unauthenticated -> handleUnauthenticated()
                    else -> Unit
                }
            }
        }
    }

    private fun handleUnauthenticated() {
        // If no activity is tracked, because the reference was cleared or collected, the redirect
        // is skipped.
        currentActivity?.let { activity ->
            if (activity !is LoginActivity) {
                val intent = Intent(activity, LoginActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK removes the existing task's activities, so
                    // Back cannot return to a screen behind login.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivity(intent)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Created, started and resumed each overwrite the reference, so the activity from the
        // latest of these callbacks counts as current.
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The reference is cleared only if the leaving activity is still the tracked one. For
        // example, when A stops after B has resumed, B stays current.
        if (currentActivity == activity) {
            currentActivityRef?.clear()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (currentActivity == activity) {
            currentActivityRef?.clear()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity == activity) {
            currentActivityRef?.clear()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { /* Not used */
    }

    /**
     * Null after a clear or once the activity has been garbage-collected.
     */
    val currentActivity: Activity?
        get() = currentActivityRef?.get()
}
