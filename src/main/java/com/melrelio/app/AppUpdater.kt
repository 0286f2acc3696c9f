package com.melrelio.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the update manifest and installs newer versions of the app. */
object AppUpdater {

    /** A newer version: where to download it and what it brings. */
    data class Update(val versionCode: Int, val versionName: String, val notes: String, val url: String)

    /** The manifest's path under the API base, which the base-URL setting moves with it. */
    private val manifestPath get() = BuildConfig.UPDATE_MANIFEST_URL.removePrefix(BuildConfig.API_BASE_URL)

    /** The update the manifest offers when it is newer than this build, else null. */
    suspend fun check(api: ApiClient = ApiClient()): Update? {
        val json = api.get(manifestPath)
        val code = json.optInt("versionCode")
        if (code <= BuildConfig.VERSION_CODE) return null
        return Update(code, json.optString("versionName"), json.optString("notes"), json.optString("url"))
    }

    fun openInstallPermission(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Downloads [update] and hands it to the system installer, which asks the user to confirm.
     * Without the install grant, its settings screen opens instead.
     */
    suspend fun install(context: Context, update: Update) {
        if (!context.packageManager.canRequestPackageInstalls()) return openInstallPermission(context)
        val url = if (update.url.startsWith("/")) ApiClient.base + update.url else update.url
        withContext(Dispatchers.IO) {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val id = installer.createSession(params)
            installer.openSession(id).use { session ->
                URL(url).openStream().use { input ->
                    session.openWrite("melrelio-${update.versionCode}.apk", 0, -1).use { input.copyTo(it) }
                }
                val done = PendingIntent.getActivity(
                    context, id, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                session.commit(done.intentSender)
            }
        }
    }
}
