package com.example.chatflare

// Default per-item lambda for lazy lists: yields no value for any item.
object NullItemKey : (Any) -> Any? {
    /**
     * Returns null for every item, leaving keying to the list's default.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
