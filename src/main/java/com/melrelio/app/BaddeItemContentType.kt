/*
 * Turns a list index into the content type computed for that line; indexes outside the list throw.
 */
package com.melrelio.app

class BaddeItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<BaddeLine>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
