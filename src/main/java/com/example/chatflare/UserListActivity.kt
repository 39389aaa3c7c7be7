/*
 * Two Compose screens share this file, plus the cards and status views they draw. Discover reads
 * one state object from UserListViewModel, asks it once to fetch users, and shows a spinner, an
 * error, an empty message or the user cards, checked in that order. Each card shows the interests
 * the signed-in user shares with that user, and a tap starts UserProfileDetailActivity with the
 * user's id. The chat list reads three separate flows from MessageViewModel and leaves out the
 * signed-in user's own entry. Its rows open a chat through the caller's callback or delete it in
 * place.
 */
package com.example.chatflare

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.chatflare.ui.theme.ColorTheme
import unnamed.User

/**
 * Discover: the users who match the signed-in user, as [UserListScreen] finds them.
 */
class UserListActivity : BaseActivity() {
    /**
     * The title string this activity supplies to BaseActivity through the override.
     */
    override val screenTitle = "Discover"

    /**
     * The padding comes from BaseActivity. The default viewModel argument of UserListScreen gives
     * it a UserListViewModel from the nearest ViewModelStoreOwner.
     */
    @Composable
    override fun MainContent(padding: PaddingValues) {
        UserListScreen(padding)
    }
}

/**
 * Displays the list of users.
 * Handles loading, error, and empty states.
 * @param padding Padding values to apply to the root layout.
 */
@Composable
fun UserListScreen(
    padding: PaddingValues,
    viewModel: UserListViewModel = viewModel()
) {
    // Each new uiState emission recomposes the screen, so the branch below always matches the
    // latest state.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // The Unit key runs the fetch once when the screen enters composition, not on each
    // recomposition. It runs again if the screen leaves composition and returns.
    LaunchedEffect(Unit) {
        viewModel.fetchUsers(context)
    }

    Box(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .background(ColorTheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        // The first true branch wins. With isLoading true and an error set, only the spinner
        // shows. An empty list with no error gives EmptyUserList rather than ErrorScreen.
        when {
            uiState.isLoading -> LoadingScreen()
            uiState.error != null -> ErrorScreen(uiState.error)
            uiState.users.isEmpty() -> EmptyUserList()
            else -> {
                UserList(
                    users = uiState.users,
                    currentUser = uiState.currentUser,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * The chats of the signed-in user: each partner with the newest message of their chat. A row
 * opens the chat through [onUserClick] and can delete the whole chat for the signed-in user.
 */
@Composable
fun UserListScreen(
    padding: PaddingValues,
    viewModel: MessageViewModel,
    context: Context,
    onUserClick: (User, Context) -> Unit
) {
    // Users, messages and the loading flag are collected separately, so a change in any one of
    // them recomposes the list.
    val users by viewModel.users.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // This id does two jobs: it drops the signed-in user from the list, and it is the second
    // argument when a chat is deleted.
    val currentUserId = signedInUserId(context)
    // If users holds only the signed-in user, partners is empty and the "No conversations yet"
    // text shows.
    val partners = users.filter { it.id != currentUserId }

    Box(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .background(ColorTheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        when {
            // Loading is checked before emptiness, so the spinner hides the list even when
            // partners already has entries.
            isLoading -> LoadingScreen()
            partners.isEmpty() -> Text(
                text = "No conversations yet",
                modifier = Modifier.align(Alignment.Center),
                color = ColorTheme.subtextColor,
                style = MaterialTheme.typography.bodyLarge
            )
            else -> LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps each row's state with its user when the list reorders.
                // Compose's LazyColumn requires these ids to be unique within partners.
                items(partners, key = { it.id }) { user ->
                    // Each chat's messages come newest first.
                    val lastMessage = messages[user.id]?.firstOrNull()
                    // The same context given to this screen is handed back to onUserClick with the
                    // tapped partner.
                    ElevatedCard(
                        onClick = { onUserClick(user, context) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(containerColor = ColorTheme.surfaceColor)
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the texts all the width the delete button does not
                            // need, so the button stays at the row's end even with long names.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(user.name, style = MaterialTheme.typography.titleMedium, color = ColorTheme.onSurfaceColor)
                                // The placeholder shows when messages has no entry for this
                                // partner or that entry's list is empty, since firstOrNull then
                                // yields null.
                                Text(
                                    text = lastMessage?.content ?: "No messages yet",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = ColorTheme.subtextColor,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The button handles its own tap, so deleting does not also fire the
                            // card's onClick and open the chat.
                            IconButton(onClick = { viewModel.deleteAllMessagesWithUser(user.id, currentUserId) }) {
                                Icon(Icons.Default.Delete, contentDescription = "Delete chat", tint = ColorTheme.subtextColor)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one UserCard per user. The shared interests are worked out per item against currentUser,
 * and a null currentUser gives every card an empty list.
 */
@Composable
private fun UserList(
    users: List<User>,
    currentUser: User?,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(ColorTheme.background)
            .padding(top = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            modifier = modifier.padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp, horizontal = 0.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items have no key, so Compose ties item state to list position.
            items(users) { user ->
                UserCard(
                    user = user,
                    commonPreferences = getCommonPreferences(currentUser, user),
                )
            }
        }
    }
}

/**
 * FlowRow is marked experimental in this foundation layout API, so the opt-in is needed to call
 * it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun UserCard(
    user: User,
    commonPreferences: List<String>,
) {
    val context = LocalContext.current

    // The tap builds an explicit intent for UserProfileDetailActivity and starts it from the
    // composition's context.
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        onClick = {
            val intent = Intent(context, UserProfileDetailActivity::class.java)
                .apply {
                    // The id travels under the key "userId", and any reader of this intent must
                    // use the same key.
                    putExtra("userId", user.id)
                }
            context.startActivity(intent)
        },
        colors = CardDefaults.elevatedCardColors(
            containerColor = ColorTheme.surfaceColor
        ),
        elevation = CardDefaults.elevatedCardElevation(
            defaultElevation = 4.dp,
            pressedElevation = 6.dp
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // User Basic Info
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserNameAndAge(user)
            }

            // Common Preferences Section
            if (commonPreferences.isNotEmpty()) {
                // The spacers, header and chips appear only when commonPreferences is non-empty.
                // Otherwise the card holds just the name and age.
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Common Interests",
                    style = MaterialTheme.typography.titleSmall,
                    color = ColorTheme.primaryAccent
                )
                Spacer(modifier = Modifier.height(6.dp))
                // FlowRow wraps chips onto a new line when they overflow the width. Gaps come from
                // each chip's end and bottom padding, not from the arrangements.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Chips follow the order of commonPreferences, which is the signed-in user's
                    // own preference order.
                    commonPreferences.forEach { preference ->
                        SuggestionChip(
                            onClick = { },
                            label = { Text(preference) },
                            modifier = Modifier.padding(end = 6.dp, bottom = 6.dp),
                            colors = SuggestionChipDefaults.suggestionChipColors(
                                containerColor = ColorTheme.inputFieldBackground,
                            ),
                            border = BorderStroke(
                                width = 1.dp,
                                color = ColorTheme.borderColor.copy(alpha = 0.2f)
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * A user's name over their age and country, as a user card and the Home profile card show them.
 */
@Composable
internal fun UserNameAndAge(user: User) {
    Column {
        Text(
            text = user.name,
            style = MaterialTheme.typography.titleLarge,
            color = ColorTheme.onSurfaceColor
        )
        Spacer(modifier = Modifier.height(4.dp))
        // For age 29 and country Chile this reads "29 years • Chile".
        Text(
            text = "${user.age} years \u2022 ${user.country}",
            style = MaterialTheme.typography.bodyMedium,
            color = ColorTheme.subtextColor
        )
    }
}

/**
 * Shared by both screens. It fills the space it is given and centres a 40dp spinner.
 */
@Composable
fun LoadingScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorTheme.background),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(40.dp),
            color = ColorTheme.primaryAccent,
            strokeWidth = 2.dp
        )
    }
}
/**
 * Takes a nullable message so callers can pass state straight in. A null gives the generic text.
 */
@Composable
fun ErrorScreen(error: String?) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorTheme.background)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = error ?: "An unknown error occurred",
            color = ColorTheme.errorColor,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Shown by Discover only when loading is done, no error is set and the user list is empty.
 */
@Composable
internal fun EmptyUserList() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorTheme.background)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "No matching users found",
            color = ColorTheme.subtextColor,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
    }
}

// Helper function to get common preferences between two users
internal fun getCommonPreferences(user1: User?, user2: User): List<String> {
    // With no signed-in user known, no card shows a Common Interests section.
    if (user1 == null) return emptyList()
    // The filter keeps user1's order and any repeats, and matches with case-sensitive string
    // equality. For example, ["Hiking","Jazz","Chess"] against ["chess","Hiking"] gives
    // ["Hiking"].
    return user1.preferences.filter { preference ->
        user2.preferences.contains(preference)
    }
}
