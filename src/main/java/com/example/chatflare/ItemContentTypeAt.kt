/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package com.example.chatflare

class ItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
