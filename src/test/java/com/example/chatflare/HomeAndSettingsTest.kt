/*
 * Checks the home and settings screens under Robolectric by finding Compose nodes through their
 * visible text, clicking them and reading which activity the app started next. Each test seeds
 * Firestore and the ChatFlare session preferences, signs in, then runs the activity inside an
 * ActivityScenario that closes on exit. Started intents form a queue that each read pops, so the
 * checks after each click must run in click order.
 */
package com.example.chatflare

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class HomeAndSettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The label is also the assertion message, so a failure names the tile that was clicked.
     * nextStarted pops one started intent, so each call sees the launch from its own click.
     */
    private fun opens(label: String, screen: Class<*>) {
        rule.onNodeWithText(label).performClick()
        assertEquals(label, screen.name, nextStarted())
    }

    @Test
    fun homeShowsItsSectionsAndOpensEachScreen() {
        signIn("ada")
        launch<HomeActivity>().use {
            rule.onNodeWithText("Welcome to ChatFlare").assertExists()
            rule.waitForText("No recent activity")
            // Both matchers must hold on one node, so this passes only when the Home item is the
            // selected one.
            rule.onNode(hasText("Home") and isSelected()).assertExists()
            opens("Start New Chat", MessageUserListActivity::class.java)
            opens("Discover Users", UserListActivity::class.java)
            // onNodeWithText matches the whole text by default, so "Discover" does not hit
            // "Discover Users", though both open the same screen.
            opens("Discover", UserListActivity::class.java)
            opens("Search", UserSearchListActivity::class.java)
            opens("Messages", MessageUserListActivity::class.java)
            opens("Settings", SettingsActivity::class.java)
        }
    }

    @Test
    fun homeCardsShowMyProfileAndMyNewestMessages() {
        putUser("ada", "Ada")
        putUser("bob", "Bob")
        putMessage("bob", "ada", "Lunch at noon?", 1_000)
        signIn("ada")
        launch<HomeActivity>().use {
            rule.waitForText("Lunch at noon?")
            rule.onNodeWithText("Bob").assertExists()
            rule.onNodeWithText("Ada").assertExists()
            rule.onNodeWithText("30 years \u2022 Spain").assertExists()
            rule.onNodeWithText("No recent activity").assertDoesNotExist()
        }
    }

    @Test
    fun settingsCardsOpenTheirScreensAndLogoutEndsTheSession() {
        signIn("ada")
        // Remembered credentials are added beside USER_ID so the logout check can show that these
        // keys go too.
        session.edit().putString("REMEMBERED_USER_ID", "ada").putString("REMEMBERED_PASSWORD", "Secret#123").commit()
        launch<SettingsActivity>().use {
            opens("Profile", ProfileActivity::class.java)
            opens("Delete Account", DeleteAccountActivity::class.java)
            opens("Suggest Idea", SuggestIdeaActivity::class.java)
            rule.onNodeWithText("Logout").performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, intent.component?.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            assertEquals(emptySet<String>(), session.all.keys)
            // takeIf turns Unauthenticated into null and leaves any other state as it is, so the
            // assertion passes only after logout and otherwise prints the state it found.
            assertNull(AuthStateManager.getInstance().authState.value.takeIf { it != AuthState.Unauthenticated })
        }
    }
}
