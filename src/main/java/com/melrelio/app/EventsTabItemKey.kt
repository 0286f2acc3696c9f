/*
 * Turns an item-based key function into a lookup by index over items.
 */
package com.melrelio.app

class EventsTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
