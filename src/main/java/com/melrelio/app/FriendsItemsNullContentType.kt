package com.melrelio.app

/* Lambda of FriendsTab (Shell.kt) */
internal object FriendsItemsNullContentType : Function1<Friend, Nothing?> {
    /**
     * A null content type puts every friend in one shared type.
     */
    override fun invoke(item: Friend): Nothing? = null
}
