package com.melrelio.app

/**
 * Maps a list position to the content type of its item.
 */
class EventsTabItemContentType(
    private val contentType: Function1<Any?,Any?>,
    private val items: List<Any?>
) : Function1<Int,Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
