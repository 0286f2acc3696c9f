package com.melrelio.app

/**
 * Key function returning null for every friend; Compose then keys items by position.
 */
internal object FriendsItemsNullKey : (Friend) -> Nothing? {
    override fun invoke(item: Friend): Nothing? = null
}
