package com.melrelio.app

/* Lambda of FriendsTab (Shell.kt) */
internal object FriendsItemsNullContentType : Function1<Friend, Void?> {
    /**
     * A null content type puts every friend in one shared type.
     */
    public override operator fun invoke(item: Friend): Void? = null
}
