/*
 * Compares the installed app's version name, parsed as a decimal, with a required version read
 * from a Firestore document, then either runs a caller's callback or shows a non-cancelable update
 * dialog on the current activity. One process-wide instance runs a loop on a background scope
 * every 15 seconds, started by startPeriodicCheck and ended by stopPeriodicCheck.
 * preFetchVersionData can fill a cache, so the first pass can react before any network call. Every
 * outcome is delivered on the main thread. A failed or empty fetch yields 0.0, so any installed
 * version of 0.0 or more passes.
 */
package com.example.chatflare

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.firebase.firestore.FirebaseFirestore
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so every caller shares the instance from getInstance.
 */
class VersionChecker private constructor() {
    private val db = FirebaseFirestore.getInstance()

    /**
     * SupervisorJob keeps the scope usable if a launched check fails.
     */
    private val checkerScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var checkJob: Job? = null
    /**
     * Null means nothing is cached yet. Only preFetchVersionData writes it, and startPeriodicCheck
     * reads it once at launch.
     */
    private val versionCache = MutableStateFlow<Double?>(null)
    /**
     * Blocks a second loop from starting and doubles as the loop's exit flag.
     */
    private var isChecking = false
    // Held weakly, as MyApplication holds activities, so it keeps no finished activity alive.
    private var updateDialog: WeakReference<AlertDialog>? = null

    companion object {
        @Volatile
        private var instance: VersionChecker? = null

        fun getInstance(): VersionChecker {
            return instance ?: synchronized(this) {
                instance ?: VersionChecker().also { instance = it }
            }
        }

        private const val CHECK_INTERVAL = 15000L // 15 seconds
        private const val COLLECTION_NAME = "versioncheckapp_build"
        private const val DOCUMENT_ID = "version_info" // Adjust this to your document ID
        private const val FIELD_NAME = "Versioncheckapp_build"

        private fun convertVersionToNumber(version: String): Double {
            return try {
                // Convert "3.4" to 3.4, "3.3" to 3.3, etc
                version.toDouble()
            } catch (e: Exception) {
                0.0
            }
        }
    }

    suspend fun preFetchVersionData() {
        // Fetches only once. A failed fetch returns 0.0 rather than throwing, so 0.0 is cached and
        // later calls never refetch.
        if (versionCache.value == null) {
            try {
                val requiredVersion = getRequiredVersion()
                versionCache.value = requiredVersion
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun startPeriodicCheck(application: Application, onVersionValid: () -> Unit) {
        // A repeated start is ignored until stopPeriodicCheck clears the flag.
        if (isChecking) return

        isChecking = true
        checkJob = checkerScope.launch {
            try {
                // Use cached data if available
                versionCache.value?.let { cachedVersion ->
                    handleVersionCheck(application, cachedVersion, onVersionValid)
                }

                // Exits when stopPeriodicCheck clears the flag or cancels the job; delay is where
                // cancellation is observed.
                while (isActive && isChecking) {
                    performVersionCheck(application, onVersionValid)
                    delay(CHECK_INTERVAL)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun stopPeriodicCheck() {
        isChecking = false
        checkJob?.cancel()
        checkJob = null
    }

    /**
     * Installed 3.3 against required 3.4 shows the dialog; 3.4 against 3.4 runs onVersionValid.
     * The callback repeats each interval while the version stays valid.
     */
    private suspend fun performVersionCheck(application: Application, onVersionValid: () -> Unit) {
        try {
            val currentVersion = getCurrentVersion(application)
            val requiredVersion = getRequiredVersion()

            withContext(Dispatchers.Main) {
                if (currentVersion < requiredVersion) {
                    showUpdateDialog(application)
                } else {
                    onVersionValid()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same decision as performVersionCheck, but with a supplied required version and no fetch.
     */
    private suspend fun handleVersionCheck(
        application: Application,
        requiredVersion: Double,
        onVersionValid: () -> Unit
    ) {
        val currentVersion = getCurrentVersion(application)
        withContext(Dispatchers.Main) {
            if (currentVersion < requiredVersion) {
                showUpdateDialog(application)
            } else {
                onVersionValid()
            }
        }
    }

    /**
     * A null versionName, or any lookup failure, gives 0.0.
     */
    private fun getCurrentVersion(application: Application): Double {
        return try {
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            convertVersionToNumber(packageInfo.versionName!!)
        } catch (e: Exception) {
            0.0
        }
    }

    /**
     * Runs on IO. A missing document, a missing field or a failed request all give 0.0.
     */
    private suspend fun getRequiredVersion(): Double = withContext(Dispatchers.IO) {
        try {
            val document = db.collection(COLLECTION_NAME)
                .document(DOCUMENT_ID)
                .get()
                .await()
            document.getDouble(FIELD_NAME) ?: 0.0
        } catch (e: Exception) {
            e.printStackTrace()
            0.0
        }
    }

    private suspend fun showUpdateDialog(application: Application) {
        // No dialog appears when the application is not a MyApplication or no activity is current.
        val activity = (application as? MyApplication)?.currentActivity ?: return

        withContext(Dispatchers.Main) {
            // A check while the dialog still shows on this activity adds no second one.
            if (updateDialog?.get()?.let { it.isShowing && it.ownerActivity == activity } == true) return@withContext
            // The owner activity is set so the check above can tell whether the dialog belongs to
            // this activity. setCancelable(false) stops back presses and outside taps from closing
            // it.
            updateDialog = WeakReference(AlertDialog.Builder(activity)
                .setTitle("Update Required")
                .setMessage("A new version of the app is available. Please update to continue using the app.")
                .setPositiveButton("Update") { _, _ ->
                    launchPlayStore(activity)
                }
                .setCancelable(false)
                .create()
                .apply { setOwnerActivity(activity); show() })
        }
    }

    /**
     * Opens the update page as a VIEW intent, then finishes the activity that showed the dialog.
     */
    private fun launchPlayStore(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example"))
            )
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://updates.example")
                )
            )
        }
        activity.finish()
    }
}
