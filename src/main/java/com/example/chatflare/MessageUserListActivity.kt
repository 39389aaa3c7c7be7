/*
 * Runs the chats list screen: onCreate obtains a MessageViewModel, onResume starts its realtime
 * updates, and MainContent passes it to UserListScreen, whose user taps open
 * UserChatMessageActivity with the user's id and name as "userId" and "userName" extras. The
 * header's refresh button calls fetchData for the same user id, which is read from the "ChatFlare"
 * shared preferences each time it is needed.
 */
package com.example.chatflare

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.chatflare.ui.theme.ColorTheme

class MessageUserListActivity : BaseActivity() {
    /**
     * Assigned only in onCreate, so onResume, CustomHeader and MainContent must run after it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: MessageViewModel
    override val hasCustomHeader = true

    @Composable
    override fun CustomHeader() {
        MessageListHeader(
            onRefresh = { viewModel.fetchData(currentUserId) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        // A ViewModelProvider scoped to this activity returns the same MessageViewModel instance
        // across configuration changes, building it through the application factory only the first
        // time.
        viewModel = ViewModelProvider(this, factory).get(MessageViewModel::class.java)
    }

    override fun onResume() {
        // Runs on every resume, not just the first, so returning from a chat calls
        // startRealtimeUpdates again.
        super.onResume()
        // Start listening for updates when the activity becomes visible
        viewModel.startRealtimeUpdates(currentUserId)
    }


    @Composable
    override fun MainContent(padding: PaddingValues) {
        val context = LocalContext.current
        
        UserListScreen(
            padding = padding,
            viewModel = viewModel,
            context = context,
            onUserClick = { user, ctx ->
                val intent = Intent(ctx, UserChatMessageActivity::class.java)
                intent.putExtra("userId", user.id)
                intent.putExtra("userName", user.name)
                ctx.startActivity(intent)
            }
        )
    }

    /**
     * A getter, not a stored value, so each call sees whatever USER_ID is saved at that moment.
     */
    private val currentUserId: String
        get() {
            val sharedPref = getSharedPreferences("ChatFlare", Context.MODE_PRIVATE)
            return sharedPref.getString("USER_ID", "") ?: ""
        }
}

/**
 * The chats screen's title with its refresh action.
 */
@Composable
fun MessageListHeader(onRefresh: () -> Unit) {
    // SpaceBetween puts the title at the start and the refresh button at the end of the full-width
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Messages", color = ColorTheme.textColor, style = MaterialTheme.typography.titleLarge)
        IconButton(onClick = onRefresh) {
            Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = ColorTheme.textColor)
        }
    }
}
