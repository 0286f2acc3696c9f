/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.melrelio.app

object BaddeNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
