package unnamed

/**
 * A document of "blocked_users": [blockerId] has blocked [blockedId]; [id] is "blocker_blocked".
 */
data class BlockedUser(
    val id: String = "",
    val blockerId: String = "",
    val blockedId: String = ""
)
