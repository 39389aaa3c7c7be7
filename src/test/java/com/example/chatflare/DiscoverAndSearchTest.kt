/*
 * Tests the discover list's ordering and the name search. Order is checked by where rows sit on
 * screen: top() reads each row's layout bounds, not the list data.
 */
package com.example.chatflare

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class DiscoverAndSearchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Top edge in root coordinates; a smaller value is higher on screen. It fails if the text
     * matches no node or more than one node.
     */
    private fun top(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun discoverListsTheBestMatchesFirstThenFillsUp() {
        val others = listOf("Yoga", "Hiking", "Baking", "Camping")
        putUser("me", "Me", 30)
        putUser("best", "Best", 35)
        // good shares two of the test interests and weak only one; best is expected above good,
        // and good above both weak and old.
        putUser("good", "Good", 25, interests.take(2) + others.take(3))
        putUser("weak", "Weak", 31, interests.take(1) + others)
        putUser("old", "Old", 50)
        signIn("me")
        launch<UserListActivity>().use {
            rule.waitForText("Best")
            rule.waitForText("Old")
            assertTrue(top("Best") < top("Good"))
            // The order between weak and old is left open; both only have to come after good.
            assertTrue(top("Good") < minOf(top("Weak"), top("Old")))
            // The signed-in user is never listed.
            rule.onNodeWithText("Me").assertDoesNotExist()
            rule.onAllNodesWithText("Common Interests")[0].assertExists()

            rule.onNodeWithText("Best").performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(UserProfileDetailActivity::class.java.name, intent.component?.className)
            assertEquals("best", intent.getStringExtra("userId"))
        }
    }

    @Test
    fun discoverWithoutASessionSaysSo() {
        launch<UserListActivity>().use { rule.waitForText("User ID not found") }
    }

    @Test
    fun searchShowsOnlyMatchingNames() {
        putUser("me", "Bob Me")
        putUser("b1", "Bob Stone")
        putUser("b2", "Bobby Lee")
        putUser("c", "Carol")
        signIn("me")
        launch<UserSearchListActivity>().use {
            rule.waitForText("Carol")
            // Lower-case bob still matches Bob Stone and Bobby Lee, so matching ignores case. The
            // signed-in user's own name stays out of the results.
            rule.onNode(hasSetTextAction()).performTextInput("bob")
            rule.await { rule.onAllNodesWithText("Carol").fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Bob Stone").assertExists()
            rule.onNodeWithText("Bobby Lee").assertExists()
            rule.onNodeWithText("Bob Me").assertDoesNotExist()

            rule.onNode(hasSetTextAction()).performTextReplacement("zed")
            rule.waitForText("No matching users found")
            // No name containing Bob remains, the signed-in user's included.
            rule.onNode(hasText("Bob", substring = true)).assertDoesNotExist()
        }
    }
}
