package com.melrelio.app

/* Lambda of FriendsTab (Shell.kt) */
internal class FriendsItemsKeyAt(private val key: Function1<Friend, Any?>, private val items: List<Friend>) : Function1<Int, Any?> {
    /**
     * Index must be within items, otherwise get throws before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
