/*
 * Tests the screen that shows another user's profile, opened with a userId extra: its fields, the
 * block toggle and the Message button. Blocks are checked in the blocked_users collection under
 * the key me_bob, which is the viewer's id and the viewed user's id joined by an underscore.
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
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ProfileDetailTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun profileShowsTheUserBlocksUnblocksAndOpensTheChat() {
        putUser("me")
        putUser("bob", "Bob", 28)
        signIn("me")
        launch<UserProfileDetailActivity>("userId" to "bob").use {
            rule.waitForText("Bob")
            rule.onNodeWithText("28 years \u2022 Spain").assertExists()
            interests.forEach { rule.onNodeWithText(it).assertExists() }

            rule.onNodeWithText("Block").performClick()
            rule.waitForText("Unblock")
            assertTrue(stored("blocked_users", "me_bob").exists())
            rule.onNodeWithText("Unblock").performClick()
            rule.waitForText("Block")
            // Unblocking deletes the document rather than flagging it, so exists() turns false.
            assertFalse(stored("blocked_users", "me_bob").exists())

            rule.onNodeWithText("Message").performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(UserChatMessageActivity::class.java.name, intent.component?.className)
            // The chat is opened with both the user's id and the display name as extras.
            assertEquals(listOf("bob", "Bob"), listOf(intent.getStringExtra("userId"), intent.getStringExtra("userName")))
        }
    }

    @Test
    fun anExistingBlockShowsUnblockAndAMissingUserAnError() {
        putUser("me")
        putUser("bob", "Bob")
        // A block written to Firestore before launch must already show as Unblock, so the screen
        // reads the block state when it loads.
        db.collection("blocked_users").document("me_bob").set(unnamed.BlockedUser("me_bob", "me", "bob"))
        signIn("me")
        launch<UserProfileDetailActivity>("userId" to "bob").use { rule.waitForText("Unblock") }
        launch<UserProfileDetailActivity>("userId" to "ghost").use { rule.waitForText("User not found") }
    }
}
