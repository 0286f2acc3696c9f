/*
 * Immutable friend connection record; only handle may be null, and incoming marks direction.
 */
package com.melrelio.app

data class Friend(
    val connectionId: String,
    val userId: String,
    val name: String,
    val handle: String?,
    val narrateMe: Boolean,
    val narrateThem: Boolean,
    val status: String,
    val incoming: Boolean,
)
