package com.melrelio.app

/* Lambda of FriendsTab (Shell.kt) */
internal class FriendsItemsContentTypeAtSecond(private val contentType: Function1<Friend, Any?>, private val items: List<Friend>) : Function1<Int, Any?> {
    /**
     * Same lookup as FriendsItemsContentTypeAt, over its own items list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
