package com.melrelio.app

/**
 * Returns the lazy-list key for the friend at the given index.
 */
internal class FriendsItemsKeyAt(private val key: (Friend) -> Any?, private val items: List<Friend>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
