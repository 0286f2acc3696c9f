package com.melrelio.app

/* Lambda of FriendsTab (Shell.kt) */
internal class FriendsItemsKeyAtSecond(private val key: Function1<Friend, Any?>, private val items: List<Friend>) : Function1<Int, Any?> {
    /**
     * Same lookup as FriendsItemsKeyAt, reading only its own items list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
