/*
 * Drives the profile editor and the idea form through their labels and checks the results against
 * the stored Firestore documents. The profile tests seed a user, change fields and press Save
 * Changes, then read either the message the screen shows or the saved name and password. The idea
 * test opens the form twice for one user to check that only the first submission is stored.
 */
package com.example.chatflare

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class ProfileAndIdeaTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun profileLoadsSavesAndRefusesBadInput() {
        val ada = putUser("ada", name = "Ada")
        signIn("ada")
        launch<ProfileActivity>().use {
            rule.waitForText("Ada")
            interests.forEach { rule.onNodeWithText(it).assertExists() }

            // A weak password with no confirmation must be refused, and the stored hash still
            // equalling the seeded one shows that nothing was written.
            rule.onNodeWithText("New Password").performTextInput("weak")
            rule.onNodeWithText("Save Changes").performScrollTo().performClick()
            rule.waitForText("Please check your inputs")
            assertEquals(ada.password, stored("users", "ada").getString("password"))

            rule.onNodeWithText("Ada").performTextReplacement("Ada Lovelace")
            rule.onNodeWithText("New Password").performTextReplacement("Better#456")
            // With a stronger password entered in both fields, the same save now succeeds.
            rule.onNodeWithText("Confirm New Password").performTextInput("Better#456")
            rule.onNodeWithText("Save Changes").performScrollTo().performClick()
            rule.waitForText("Profile updated successfully!")
        }
        val saved = stored("users", "ada")
        assertEquals("Ada Lovelace", saved.getString("name"))
        // Kept hashed, as registration keeps it.
        assertTrue(passwordMatches("Better#456", saved.getString("password")!!))
    }

    @Test
    fun aProfileThatCannotBeSavedSaysSo() {
        // Signed in, but the users document is gone (the account was deleted elsewhere).
        signIn("ada")
        launch<ProfileActivity>().use {
            rule.onNodeWithText("Name").performTextInput("Ada")
            // The name and all five seeded interests are filled first, so the inputs are complete
            // and only the missing users document can make the save fail.
            rule.onNodeWithText("Update Preferences (0/12)").performClick()
            interests.forEach { rule.onNodeWithText(it).performClick() }
            rule.onNodeWithText("Done").performClick()
            rule.onNodeWithText("Save Changes").performScrollTo().performClick()
            rule.waitForText("Failed to update profile")
            rule.onNodeWithText("Profile updated successfully!").assertDoesNotExist()
        }
    }

    @Test
    fun anIdeaIsTakenOncePerUser() {
        signIn("ada")
        fun submit() {
            rule.onNodeWithText("Your idea").performTextInput("Voice messages")
            rule.onNodeWithText("Submit").performClick()
        }
        launch<SuggestIdeaActivity>().use {
            submit()
            rule.waitForText("Thank you for your suggestion!")
        }
        launch<SuggestIdeaActivity>().use {
            submit()
            // The repeat shows only a toast, so the wait polls the latest toast text, and the
            // Submit button still being there shows that the form stayed open.
            rule.await { ShadowToast.getTextOfLatestToast() == "You have already submitted an idea" }
            rule.onNodeWithText("Submit").assertExists()
        }
        val ideas = db.collection("suggestions").get().result.documents
        // Exactly one suggestion, from ada, proves that the repeat was not stored.
        assertEquals(listOf("ada" to "Voice messages"), ideas.map { it.getString("userId") to it.getString("idea") })
    }
}
