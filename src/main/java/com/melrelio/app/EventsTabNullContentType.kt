/*
 * A content-type function that returns null for any item it is given.
 */
package com.melrelio.app

object EventsTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
