/*
 * Checks that the delete-account confirmation keeps everything on Cancel. On Delete, it must
 * remove the users document, clear the whole session and move on to Login.
 */
package com.example.chatflare

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class DeleteAccountTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun cancellingKeepsTheAccountAndConfirmingDeletesItAndSignsOut() {
        putUser("ada")
        signIn("ada")
        launch<DeleteAccountActivity>().use {
            rule.onNodeWithText("Delete My Account").performClick()
            rule.onNodeWithText("Cancel").performClick()
            // Lets the dialog close so the checks below see the state after cancelling.
            rule.waitForIdle()
            assertTrue(stored("users", "ada").exists())
            assertEquals("ada", session.getString("USER_ID", null))

            rule.onNodeWithText("Delete My Account").performClick()
            rule.onNodeWithText("Delete").performClick()
            rule.await { nextStarted() == LoginActivity::class.java.name }
        }
        assertFalse(stored("users", "ada").exists())
        // Every session key is removed, not only USER_ID.
        assertEquals(emptySet<String>(), session.all.keys)
    }
}
