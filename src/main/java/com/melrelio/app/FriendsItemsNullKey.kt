package com.melrelio.app

/* Lambda of FriendsTab (Shell.kt) */
internal object FriendsItemsNullKey : Function1<Friend, Void?> {
    /**
     * A null key for every friend leaves list items keyed by position.
     */
    public override operator fun invoke(item: Friend): Void? = null
}
