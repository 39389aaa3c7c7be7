/*
 * Tests one-to-one chat: sending, encryption at rest, delivery status, blocking, a missing
 * partner, per-user deletion and reactions. chatAs signs in as one user and opens the chat with
 * another, passing the partner id and an upper-cased name as extras. Switching sides is therefore
 * just another chatAs call against the same store. Stored messages are read back as SecureMessage
 * and decrypted with SharedMessageEncryption to compare them with the typed text.
 */
package com.example.chatflare

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.chatflare.msgdataClass.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import unnamed.BlockedUser

@RunWith(AppTestRunner::class)
class ChatTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun chatAs(me: String, partner: String, block: () -> Unit) {
        signIn(me)
        launch<UserChatMessageActivity>("userId" to partner, "userName" to partner.uppercase()).use { block() }
    }

    private fun send(text: String) {
        // The only node with a set-text action is the message field. Replacement clears any
        // earlier text before the new text goes in.
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText("Send").performClick()
    }

    /**
     * Reads every document in messages, not only this chat's; each test puts only its own messages
     * there.
     */
    private fun messages() = db.collection("messages").get().result.documents

    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun aSentMessageIsStoredEncryptedShowsForBothAndIsReadByThePartner() {
        putUser("me")
        putUser("bob")
        chatAs("me", "bob") {
            // The header shows the userName extra, which chatAs sets to the upper-cased id.
            rule.onNodeWithText("BOB").assertExists()
            send("Hello Bob")
            rule.waitForText("SENT")
            rule.onNodeWithText("Hello Bob").assertExists()
        }
        // single() fails if the send stored anything other than exactly one document.
        val stored = messages().single().toObject(SecureMessage::class.java)!!
        assertNotEquals("Hello Bob", stored.encryptedContent!!.content)
        assertEquals("Hello Bob", SecureMessage.toMessage(stored, SharedMessageEncryption()).content)

        chatAs("bob", "me") {
            rule.waitForText("Hello Bob")
            // Opening the chat as the receiver must mark the message READ; the sender then sees
            // that status.
            rule.await { messages().single().getString("deliveryStatus") == "READ" }
        }
        chatAs("me", "bob") { rule.waitForText("READ") }
    }

    @Test
    fun blankMessagesAndSendsWhileBlockedAreRefused() {
        putUser("me")
        putUser("bob")
        // The document id follows blocker_blocked, so bob has blocked me.
        db.collection("blocked_users").document("bob_me").set(BlockedUser("bob_me", "bob", "me"))
        chatAs("me", "bob") {
            rule.waitForText("This user has blocked you.")
            // A whitespace-only message is dropped without showing the block error.
            send("   ")
            rule.onNodeWithText("Messages can't be sent while one of you has blocked the other.").assertDoesNotExist()
            send("Hi")
            rule.waitForText("Messages can't be sent while one of you has blocked the other.")
        }
        assertTrue(messages().isEmpty())
    }

    @Test
    fun aSendToADeletedAccountIsRefused() {
        putUser("me")
        // gone has no users document, so the send is refused as a deleted account.
        chatAs("me", "gone") {
            send("Anyone there?")
            rule.waitForText("This user has deleted their account.")
        }
        assertTrue(messages().isEmpty())
    }

    @Test
    fun deleteForMeHidesAMessageAndRemovesItOnceBothDeleted() {
        putUser("me")
        putUser("bob")
        val first = putMessage("bob", "me", "First", 1_000)
        // Second is already deleted by bob, so once me deletes it too the document itself is
        // removed. First only gets hidden.
        val second = putMessage("bob", "me", "Second", 2_000, deletedBy = listOf("bob"))
        chatAs("me", "bob") {
            rule.waitForText("Second")
            longPress("First")
            rule.onNodeWithText("Delete for me").performClick()
            rule.await { rule.onAllNodes(hasText("First")).fetchSemanticsNodes().isEmpty() }
            longPress("Second")
            rule.onNodeWithText("Delete for me").performClick()
            rule.await { !stored("messages", second.id).exists() }
        }
        // First survives, with deletedBy holding only me.
        assertEquals(listOf("me"), stored("messages", first.id).toObject(SecureMessage::class.java)!!.deletedBy)
    }

    @Test
    fun aReactionShowsForThePartnerAndChoosingItAgainTakesItOff() {
        // Any emoji of the Cute group works, as long as the same one is clicked in the picker and
        // looked up as the stored key.
        val reaction = Message.AVAILABLE_REACTIONS.getValue("Cute").first()
        putUser("me")
        putUser("bob")
        val message = putMessage("bob", "me", "React to me", 1_000)
        fun react() {
            longPress("React to me")
            // The text alone could also match the reaction already shown on the message, so
            // requiring a click action picks the picker entry.
            rule.onNode(hasText(reaction) and hasClickAction()).performClick()
        }
        fun storedReactions() = stored("messages", message.id).toObject(SecureMessage::class.java)!!.reactions
        chatAs("me", "bob") {
            rule.waitForText("React to me")
            react()
            // reactions maps each emoji to the ids of the users who chose it.
            rule.await { storedReactions() == mapOf(reaction to listOf("me")) }
        }
        chatAs("bob", "me") {
            rule.waitForText(reaction)
            // The count shown next to the reaction is 1.
            rule.onNodeWithText("1").assertExists()
        }
        chatAs("me", "bob") {
            rule.waitForText(reaction)
            react()
            // Choosing the same reaction again removes me, and an emoji with nobody left
            // disappears from the map.
            rule.await { storedReactions().isEmpty() }
            rule.await { rule.onAllNodes(hasText(reaction)).fetchSemanticsNodes().isEmpty() }
        }
        assertFalse(storedReactions().containsKey(reaction))
    }
}
