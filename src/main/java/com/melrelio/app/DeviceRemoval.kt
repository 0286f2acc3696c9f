package com.melrelio.app

import android.content.Context

suspend fun removeDevice(api: ApiClient, item: DeviceItem, context: Context, onRemoved: () -> Unit) {
    // Delete failures are swallowed; onRemoved runs whether or not the server removed it.
    runCatching { api.delete("/devices/${item.id}", TokenStore(context).token()) }
    onRemoved()
}
