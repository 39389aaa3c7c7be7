/*
 * Prefetches version data once on an IO thread, then registers itself as a process lifecycle
 * observer so periodic version checks run while the app is in the foreground. start() must be
 * called first: the observer is added only after initializeChecker returns. onStart waits on
 * initializationState before starting the periodic check, and onStop stops it. All coroutines
 * share initializationJob, so cleanup ends every pending launch.
 */
package com.example.chatflare

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class AppVersionChecker(private val application: Application) : DefaultLifecycleObserver {
    private var isInitialized = false
    private val initializationJob = SupervisorJob()
    private val checkerScope = CoroutineScope(Dispatchers.Default + initializationJob)
    internal val versionChecker: VersionChecker = VersionChecker.getInstance()

    private val initializationState = MutableStateFlow(false)
    private val versionCache = MutableStateFlow<Double?>(null)

    fun start() {
        checkerScope.launch(Dispatchers.IO) {
            try {
                initializeChecker()
                withContext(Dispatchers.Main) {
                    // Lifecycle observers must be added on the main thread, hence the switch away
                    // from IO.
                    ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppVersionChecker)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun initializeChecker() {
        if (!isInitialized) {
            withContext(Dispatchers.IO) {
                val deferredVersion = async {
                    versionChecker.preFetchVersionData()
                }
                try {
                    deferredVersion.await()

                    // Reached only when the prefetch finishes without throwing; a failure leaves
                    // both the flag and the flow false.
                    isInitialized = true
                    initializationState.value = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        checkerScope.launch {
            // Wait until the initial version data has been fetched
            if (!isInitialized) {
                // first { it } suspends until the flow holds true, and returns at once if it
                // already does.
                initializationState.first { it }
            }

            versionChecker.startPeriodicCheck(application) { }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        versionChecker.stopPeriodicCheck()
    }

    fun cleanup() {
        // Cancelling the parent job also cancels coroutines still waiting in onStart; later
        // launches in checkerScope are cancelled immediately.
        initializationJob.cancel()
    }
}
