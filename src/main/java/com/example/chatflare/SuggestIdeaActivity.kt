/*
 * Shows SuggestIdeaScreen as the whole content of this activity and reads no intent extras.
 */
package com.example.chatflare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class SuggestIdeaActivity: ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SuggestIdeaScreen()
        }
    }
}
