package com.example.chatflare

// Default per-item content type for lazy lists: yields no value for any item.
object NullContentType : (Any) -> Any? {
    /**
     * Returns null for every item, so every item has the same content type.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
