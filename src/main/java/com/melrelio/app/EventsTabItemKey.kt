package com.melrelio.app

/**
 * Maps a list position to the key of the item there.
 */
class EventsTabItemKey(
    private val key: Function1<Any?,Any>,
    private val items: List<Any?>
) : Function1<Int,Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
