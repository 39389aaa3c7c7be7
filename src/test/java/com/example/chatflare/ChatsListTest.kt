/*
 * Tests the chats list. There is one row per partner with the latest message the signed-in user
 * can still see, clicking a row opens that chat, and deleting a chat affects one side only. A
 * second test checks that the list still loads when there are many partners.
 */
package com.example.chatflare

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ChatsListTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun chatsShowTheLastMessageOpenTheChatAndDeleteForMe() {
        putUser("me", "Me")
        putUser("bob", "Bob")
        putUser("cat", "Cat")
        // Already deleted by bob and older than Hello Bob, so Bob's row shows Hello Bob and not
        // this text.
        val seenByBobOnly = putMessage("bob", "me", "Hi me", 1_000, deletedBy = listOf("bob"))
        val lastWithBob = putMessage("me", "bob", "Hello Bob", 2_000)
        putMessage("cat", "me", "Meow", 3_000)
        signIn("me")
        launch<MessageUserListActivity>().use {
            rule.waitForText("Hello Bob")
            rule.onNodeWithText("Meow").assertExists()
            rule.onNodeWithText("Hi me").assertDoesNotExist()

            rule.onNodeWithText("Bob").performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(UserChatMessageActivity::class.java.name, intent.component?.className)
            assertEquals(listOf("bob", "Bob"), listOf(intent.getStringExtra("userId"), intent.getStringExtra("userName")))

            // Targets the delete icon inside Bob's row only, leaving Cat's chat untouched.
            rule.onNode(hasContentDescription("Delete chat") and hasAnyAncestor(hasText("Bob"))).performClick()
            rule.waitForText("No messages yet")
            rule.onNodeWithText("Meow").assertExists()
        }
        // Hi me had been deleted by bob, so deleting it as me removes the document. Hello Bob only
        // gains me in deletedBy.
        assertFalse(stored("messages", seenByBobOnly.id).exists())
        assertEquals(listOf("me"), stored("messages", lastWithBob.id).toObject(SecureMessage::class.java)!!.deletedBy)
    }

    @Test
    fun moreChatPartnersThanOneUsersQueryTakesStillLoad() {
        putUser("bob", "Bob")
        putMessage("bob", "me", "Hi me", 1_000)
        (1..30).forEach { putMessage("gone$it", "me", "Hello $it", 1_000L + it) }
        signIn("me")
        launch<MessageUserListActivity>().use { rule.waitForText("Bob") }
    }
}
