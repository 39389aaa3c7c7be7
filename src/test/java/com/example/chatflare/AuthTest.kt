/*
 * Drives the register and login screens through their Compose UI and checks what ends up in the
 * stored users and in the session preferences. Each test starts from fresh process-wide state
 * through AppTestRunner. register fills every form field and picks the interests before
 * submitting. logIn ticks Remember me, so the remembered user id is saved along with the session.
 */
package com.example.chatflare

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import unnamed.User

@RunWith(AppTestRunner::class)
class AuthTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun register(userId: String) {
        // Pairs of field label and text. Each field is scrolled into view before typing, so fields
        // below the visible area still take input.
        listOf("User ID" to userId, "Name" to "Ada", "Password" to "Secret#123",
            "Confirm Password" to "Secret#123", "Age" to "31", "Country" to "Spain").forEach { (field, value) ->
            rule.onNodeWithText(field).performScrollTo().performTextInput(value)
        }
        // The label carries a counter starting at (0/12), so this text only matches while no
        // interest has been picked.
        rule.onNodeWithText("Select Interests (0/12)").performScrollTo().performClick()
        interests.forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Register").performScrollTo().performClick()
    }

    private fun logIn(userId: String, password: String) {
        rule.onNodeWithText("User ID").performTextInput(userId)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Remember me").performClick()
        rule.onNodeWithText("Login").performClick()
    }

    @Test
    fun registerThenLogInLandsOnHome() {
        launch<RegisterActivity>().use { scenario ->
            register("ada")
            // Registration counts as done once the activity is finishing. The stored user is read
            // only after the scenario is closed.
            rule.await { finishing(scenario) }
        }
        val user = stored("users", "ada").toObject(User::class.java)!!
        assertEquals(listOf("Ada", "31", "Spain"), listOf(user.name, user.age.toString(), user.country))
        assertEquals(interests.toSet(), user.preferences.toSet())
        // The stored password must differ from the typed one, so it is not kept as typed.
        assertNotEquals("Secret#123", user.password)

        launch<LoginActivity>().use {
            logIn("ada", "Secret#123")
            // Waits on the session write rather than on the UI. The next started activity must
            // then be Home.
            rule.await { session.getString("USER_ID", null) == "ada" }
            assertEquals(HomeActivity::class.java.name, nextStarted())
            assertEquals("ada", session.getString("REMEMBERED_USER_ID", null))
            assertEquals(AuthState.Authenticated, AuthStateManager.getInstance().authState.value)
        }
    }

    @Test
    fun registrationRefusesATakenIdAndBadInput() {
        putUser("ada", name = "First Ada")
        launch<RegisterActivity>().use { scenario ->
            rule.onNodeWithText("Register").performScrollTo().performClick()
            rule.waitForText("Please check your inputs")
            register("ada")
            rule.waitForText("This user ID is already taken")
            assertFalse(finishing(scenario))
        }
        // The earlier user's name is unchanged, so the refused registration wrote nothing over it.
        assertEquals("First Ada", stored("users", "ada").getString("name"))
    }

    @Test
    fun wrongPasswordStaysOnLoginWithTheError() {
        putUser("ada")
        launch<LoginActivity>().use {
            logIn("ada", "Wrong#123")
            rule.waitForText("Invalid user ID or password")
            assertNull(session.getString("USER_ID", null))
            // null means no activity was started, so the app stayed on Login.
            assertNull(nextStarted())
        }
    }

    @Test
    fun rememberedUserPassesLoginBy() {
        // Remembered credentials alone, with no USER_ID, are enough for Login to sign in and move
        // on to Home without any input.
        session.edit().putString("REMEMBERED_USER_ID", "ada").putString("REMEMBERED_PASSWORD", "Secret#123").commit()
        launch<LoginActivity>().use {
            rule.await { nextStarted() == HomeActivity::class.java.name }
            assertEquals("ada", session.getString("USER_ID", null))
        }
    }
}
