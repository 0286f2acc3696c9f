package com.melrelio.app

/* Lambda of FriendsTab (Shell.kt) */
internal object FriendsItemsNullKey : Function1<Friend, Nothing?> {
    /**
     * A null key for every friend leaves list items keyed by position.
     */
    override fun invoke(item: Friend): Nothing? = null
}
