package com.example.chatflare

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

class SettingsActivity : BaseActivity() {
    override fun getScreenTitle(): String {
        return "Settings"
    }

    @Composable
    override fun MainContent(padding: PaddingValues) {
        // Forwards the padding given by BaseActivity so the settings content keeps its insets.
        SettingsScreen(padding)
    }
}
