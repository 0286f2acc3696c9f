/*
 * Immutable device entry; online, installId, method and detail may be null.
 */
package com.melrelio.app

data class DeviceItem(
    val id: String,
    val kind: String,
    val name: String,
    val online: Boolean?,
    val installId: String?,
    val method: String?,
    val detail: String?,
)
