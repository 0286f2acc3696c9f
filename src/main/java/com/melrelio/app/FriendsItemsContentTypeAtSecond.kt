package com.melrelio.app

/**
 * Returns contentType of the friend at an index; out-of-range indexes throw.
 */
internal class FriendsItemsContentTypeAtSecond(private val contentType: (Friend) -> Any?, private val items: List<Friend>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
