/*
 * Builds the home screen as Compose content hosted by BaseActivity: a greeting, the signed-in
 * user's profile, two buttons that open other activities, and a preview of the newest messages.
 * Each time the activity resumes, it asks the shared MessageViewModel to start realtime updates
 * for the signed-in user. RecentActivityCard collects that view model's users and messages flows,
 * so the preview recomposes whenever either emits. ProfileCard does not use the view model and
 * reads its Firestore document directly.
 */
package com.example.chatflare

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.chatflare.ui.theme.ColorTheme
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import unnamed.User

class HomeActivity : BaseActivity() {
    override val screenTitle = "Home"
    /**
     * The view model is created lazily, on first access in onResume or during composition, when
     * the activity already exists. ViewModelProvider keeps the same instance across configuration
     * changes.
     */
    private val messageViewModel by lazy { ViewModelProvider(this)[MessageViewModel::class.java] }

    override fun onResume() {
        super.onResume()
        // Running this in onResume rather than onCreate means updates are requested again every
        // time the user comes back to this screen.
        messageViewModel.startRealtimeUpdates(signedInUserId(this))
    }

    @Composable
    override fun MainContent(padding: PaddingValues) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = ColorTheme.background
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                WelcomeSection()
                ProfileCard()
                QuickActionsCard()
                RecentActivityCard()
            }
        }
    }

    @Composable
    fun WelcomeSection() {
        Text(
            text = "Welcome to ChatFlare",
            style = MaterialTheme.typography.headlineLarge,
            color = ColorTheme.textColor
        )
        Text(
            text = "Connect with amazing people around the world!",
            style = MaterialTheme.typography.bodyLarge,
            color = ColorTheme.subtextColor
        )
    }

    @Composable
    fun ProfileCard() {
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = ColorTheme.surfaceColor
            )
        ) {
            // The state starts as null, and remember keeps the loaded user across recompositions,
            // so the card stays empty until the fetch finishes.
            var user by remember { mutableStateOf<User?>(null) }
            // Keying on Unit runs the fetch once, when the card enters composition, not on every
            // recomposition. The coroutine is cancelled if the card leaves composition.
            LaunchedEffect(Unit) {
                // Any exception from the fetch or the mapping is swallowed and user stays null. A
                // document that does not exist also gives null, because toObject returns null for
                // it. Either way the 120dp card renders blank.
                try {
                    user = FirebaseFirestore.getInstance().collection("users")
                        .document(signedInUserId(this@HomeActivity)).get().await()
                        .toObject(User::class.java)
                } catch (_: Exception) { }
            }
            user?.let {
                Column(modifier = Modifier.padding(16.dp)) {
                    UserNameAndAge(it)
                }
            }
        }
    }

    @Composable
    fun QuickActionsCard() {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(
                containerColor = ColorTheme.surfaceColor
            )
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Quick Actions",
                    style = MaterialTheme.typography.titleMedium,
                    color = ColorTheme.textColor
                )
                // A plain Intent with no flags pushes the new activity on top of this one, so Back
                // returns here.
                QuickActionButton("Start New Chat") {
                    startActivity(Intent(this@HomeActivity, MessageUserListActivity::class.java))
                }
                QuickActionButton("Discover Users") {
                    startActivity(Intent(this@HomeActivity, UserListActivity::class.java))
                }
            }
        }
    }

    /**
     * Both quick actions share this full-width accent-coloured button, with the label and click
     * action supplied by the caller.
     */
    @Composable
    private fun QuickActionButton(
        text: String,
        onClick: () -> Unit
    ) {
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = ColorTheme.primaryAccent
            )
        ) {
            Text(text, color = ColorTheme.textColor)
        }
    }

    @Composable
    fun RecentActivityCard() {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(
                containerColor = ColorTheme.surfaceColor
            )
        ) {
            // collectAsState subscribes to the flow and triggers a recomposition of this card on
            // every new value.
            val users by messageViewModel.users.collectAsState()
            val messages by messageViewModel.messages.collectAsState()
            // The newest three messages across all chats, each with its chat partner's name.
            val recent = messages.flatMap { (partnerId, chat) ->
                val partnerName = users.find { it.id == partnerId }?.name ?: ""
                // Each message is paired with its partner's name before flattening, so the name
                // survives the sort. A partner id missing from users gets an empty name. Example:
                // chat A has timestamps 5 and 9, chat B has 7 and 2; the list sorts to 9(A), 7(B),
                // 5(A), 2(B), and take(3) drops 2(B).
                chat.map { partnerName to it }
            }.sortedByDescending { it.second.timestamp }.take(3)
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Recent Activity",
                    style = MaterialTheme.typography.titleMedium,
                    color = ColorTheme.textColor
                )
                // The placeholder appears only when there are no messages at all; in that case the
                // forEach below draws nothing.
                if (recent.isEmpty()) {
                    Text("No recent activity", color = ColorTheme.subtextColor)
                }
                recent.forEach { (partnerName, message) ->
                    Column {
                        Text(partnerName, style = MaterialTheme.typography.titleSmall, color = ColorTheme.onSurfaceColor)
                        // One line with an ellipsis keeps each entry the same height, however long
                        // the message is.
                        Text(
                            text = message.content,
                            style = MaterialTheme.typography.bodyMedium,
                            color = ColorTheme.subtextColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
