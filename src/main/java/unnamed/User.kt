package unnamed

/**
 * A document of "users", keyed by [id]. Every field has a default, so a document maps onto it
 * even when fields are missing.
 */
data class User(
    val id: String = "",
    val name: String = "",
    val age: Int = 0,
    val country: String = "",
    val preferences: List<String> = emptyList(),
    val lastSeen: Long = 0L,
    val password: String = ""
)
