package com.example.chatflare

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.chatflare.ui.theme.ChatFlareTheme
import com.example.chatflare.ui.theme.ColorTheme

/**
 * A top-level screen: its title (or [CustomHeader]) on top, [MainContent] in the middle and the
 * bottom bar that joins the top-level screens.
 */
abstract class BaseActivity : ComponentActivity() {
    open val screenTitle: String = ""
    open val hasCustomHeader: Boolean = false

    @Composable
    open fun CustomHeader() {
    }

    @Composable
    abstract fun MainContent(padding: PaddingValues)

    private val destinations: List<Triple<NavigationItem, ImageVector, Class<out BaseActivity>>> = listOf(
        Triple(NavigationItem("Home"), Icons.Default.Home, HomeActivity::class.java),
        Triple(NavigationItem("Discover"), Icons.Default.Favorite, UserListActivity::class.java),
        Triple(NavigationItem("Search"), Icons.Default.Search, UserSearchListActivity::class.java),
        Triple(NavigationItem("Messages"), Icons.Default.Email, MessageUserListActivity::class.java),
        Triple(NavigationItem("Settings"), Icons.Default.Settings, SettingsActivity::class.java)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ChatFlareTheme {
                Scaffold(
                    topBar = {
                        if (hasCustomHeader) CustomHeader()
                        else Text(
                            text = screenTitle,
                            modifier = Modifier.padding(16.dp),
                            color = ColorTheme.textColor,
                            style = MaterialTheme.typography.titleLarge
                        )
                    },
                    bottomBar = { BottomBar() },
                    containerColor = ColorTheme.background
                ) { padding ->
                    MainContent(padding)
                }
            }
        }
    }

    @Composable
    private fun BottomBar() {
        NavigationBar(containerColor = ColorTheme.surfaceColor) {
            destinations.forEach { (item, icon, target) ->
                val isCurrent = target == this@BaseActivity.javaClass
                NavigationBarItem(
                    selected = isCurrent,
                    onClick = {
                        if (!isCurrent) {
                            startActivity(Intent(this@BaseActivity, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                        }
                    },
                    icon = {
                        BadgedBox(badge = { if (item.showBadge) Badge() }) {
                            Icon(icon, contentDescription = null)
                        }
                    },
                    label = { Text(item.label) }
                )
            }
        }
    }
}
