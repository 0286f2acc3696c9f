package com.melrelio.app

/**
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
internal class FriendsItemsKeyAtSecond(private val key: (Friend) -> Any?, private val items: List<Friend>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
