/*
 * Shows the settings screen inside the shared base activity, which supplies the padding that the
 * screen's column applies. The column holds four tappable cards of equal size. Three of them open
 * other screens with plain intents, and the last one signs the user out and restarts at the login
 * screen on a cleared task. Each card draws its body through CardContent, which puts the title's
 * first character as a mark beside the title and subtitle.
 */
package com.example.chatflare

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ColorTheme

class SettingsActivity : BaseActivity() {
    override val screenTitle = "Settings"

    /**
     * The padding received here is passed straight on to SettingsScreen, which applies it before
     * adding its own margin.
     */
    @Composable
    override fun MainContent(padding: PaddingValues) {
        SettingsScreen(padding)
    }
}

@Composable
fun SettingsScreen(padding: PaddingValues) {

    // The context is read during composition because the click lambdas below run outside it and
    // cannot read LocalContext themselves.
    val context = LocalContext.current

    // The outer padding is applied first, so the 16 dp inset sits inside it. spacedBy puts a 16 dp
    // gap between the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each card has the same fixed 100 dp height and surface colour. Only the click target and
        // the texts differ from card to card.
        ElevatedCard(
            onClick = {
                context.startActivity(Intent(context, ProfileActivity::class.java))
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = ColorTheme.surfaceColor
            )
        ) {
            CardContent("Profile","Edit your personal information")
        }
        ElevatedCard(
            onClick = {
                context.startActivity(Intent(context,DeleteAccountActivity::class.java))
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = ColorTheme.surfaceColor
            )
        ) {
            CardContent("Delete Account","Change your Password")
        }
        ElevatedCard(
            onClick = {
                context.startActivity(Intent(context,
                    SuggestIdeaActivity::class.java))
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = ColorTheme.surfaceColor
            )
        ) {
            CardContent("Suggest Idea","Have an idea? Submit it here!")
        }
        // logout runs before navigating. NEW_TASK together with CLEAR_TASK empties the existing
        // back stack, so pressing Back on the login screen cannot return to settings.
        ElevatedCard(
            onClick = {
                MyApplication.getInstance().authManager.logout()
                val intent = Intent(context, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = ColorTheme.surfaceColor
            )
        ) {
            CardContent("Logout", "Sign out of your account")
        }
    }
}

/**
 * A settings card's content: the title's initial as its mark, then the title over the subtitle.
 */
@Composable
fun ColumnScope.CardContent(title: String, subtitle: String) {
    // fillMaxSize stretches the row to the card's 100 dp height, so CenterVertically centres the
    // mark and the text block within it.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // take(1) keeps the first character, so "Profile" shows "P". An empty title gives an empty
        // mark. The fixed 40 dp width keeps the text column aligned across all cards.
        Text(
            title.take(1),
            modifier = Modifier.width(40.dp),
            color = ColorTheme.primaryAccent,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.width(16.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = ColorTheme.textColor, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = ColorTheme.subtextColor, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
