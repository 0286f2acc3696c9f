/*
 * Turns a list index into the key computed for that line; indexes outside the list throw.
 */
package com.melrelio.app

class BaddeItemKey(
    private val key: (Any) -> Any,
    private val items: List<BaddeLine>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any = key(items[index])
}
