package com.example.chatflare

import com.example.chatflare.msgdataClass.Message

// Loads the reactions offered by the picker
suspend fun loadReactionPickerReactions(): Map<String, List<String>> {
    // Returns Message.AVAILABLE_REACTIONS as is, and nothing here suspends.
    return Message.AVAILABLE_REACTIONS
}
