package com.melrelio.app

/**
 * Content-type function returning null for every friend, so no friend differs by type.
 */
internal object FriendsItemsNullContentType : (Friend) -> Nothing? {
    override fun invoke(item: Friend): Nothing? = null
}
