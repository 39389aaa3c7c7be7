package com.example.chatflare

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

class UserSearchListActivity : BaseActivity() {
    @Composable
    override fun MainContent(padding: PaddingValues) {

    }

    /**
     * Set to true together with the CustomHeader override below, which supplies this screen's
     * header.
     */
    override val hasCustomHeader = true

    @Composable
    override fun CustomHeader() {
        SearchHeader()
    }
}
