package com.melrelio.app

/* Lambda of FriendsTab (Shell.kt) */
internal class FriendsItemsContentTypeAt(private val contentType: Function1<Friend, Any?>, private val items: List<Friend>) : Function1<Int, Any?> {
    /**
     * Looks up the friend at index first; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
