package com.melrelio.app

import android.content.Context

suspend fun removeDevice(api: ApiClient, item: DeviceItem, context: Context, onRemoved: () -> Unit, onError: (String) -> Unit) {
    // A failed delete reports its error and leaves the device listed; onRemoved runs only once the
    // server removed it.
    try {
        api.delete("/devices/${item.id}", TokenStore(context).token())
    } catch (e: ApiException) {
        return onError(e.message ?: "Couldn't remove ${item.name}.")
    }
    onRemoved()
}
