/*
 * An immutable label with a badge flag that defaults to no badge.
 */
package com.example.chatflare

data class NavigationItem(
    val label: String,
    val showBadge: Boolean = false
)
