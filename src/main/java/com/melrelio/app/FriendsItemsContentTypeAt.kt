package com.melrelio.app

/**
 * Turns a list index into the content type computed for that friend.
 */
internal class FriendsItemsContentTypeAt(private val contentType: (Friend) -> Any?, private val items: List<Friend>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
