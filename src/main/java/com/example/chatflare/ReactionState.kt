/*
 * Keeps a reaction map in a StateFlow. Each update replaces the whole map rather than merging.
 */
package com.example.chatflare

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ReactionState(
    reactions: Map<String, List<String>> = emptyMap()
) {
    private val _reactions = MutableStateFlow(reactions)
    val reactions: StateFlow<Map<String, List<String>>> = _reactions.asStateFlow()

    fun updateReactions(newReactions: Map<String, List<String>>) {
        // StateFlow skips a value equal to the current one, so an unchanged map notifies no
        // collector.
        _reactions.value = newReactions
    }
}
