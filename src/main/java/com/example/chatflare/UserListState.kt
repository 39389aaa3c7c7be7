/*
 * Immutable UI state for a user list: loaded users, loading flag, optional error, current user.
 */
package com.example.chatflare

import unnamed.User

data class UserListState(
    val users: List<User> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val currentUser: User? = null
)
