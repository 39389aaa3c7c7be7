package com.example.chatflare

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts without a compose rule, so the app's start-up work runs after the activity is created,
 * as when a process starts for an activity.
 */
@RunWith(AppTestRunner::class)
class AppStartTest {
    private fun settle(millis: Long = 10_000, until: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + millis
        while (!until() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Starts Home with a stored session and [version] required; the activity is held, as the
     * system holds it.
     */
    private fun startWithRequiredVersion(version: Double, check: () -> Unit) {
        db.collection("versioncheckapp_build").document("version_info").set(mapOf("Versioncheckapp_build" to version))
        session.edit().putString("USER_ID", "ada").commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        check()
        home.destroy()
    }

    @Test
    fun signedOutStartOfAnotherScreenEndsOnLogin() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        var started: String? = null
        settle { nextStarted().also { started = it } != null }
        assertEquals(LoginActivity::class.java.name, started)
        home.destroy()
    }

    @Test
    fun requiredVersionAboveTheAppShowsTheUpdateDialog() {
        startWithRequiredVersion(2.0) {
            settle { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals("Update Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            // Later checks add no second dialog over the one still showing.
            settle(1_500)
            assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        }
    }

    @Test
    fun requiredVersionBelowTheAppShowsNothing() {
        startWithRequiredVersion(0.5) {
            settle(1_500)
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }
}
