/*
 * Works like EventsTabItemContentType: it applies contentType to items[index] for a given index.
 */
package com.melrelio.app

class EventsTabSecondItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
