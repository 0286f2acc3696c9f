/*
 * Fetches the speech model archive over HTTP into the cache folder, hashing the bytes as they are
 * written, and rejects it unless the hash matches the pinned value. It then unpacks the archive
 * into a staging folder, checking each entry's path, and moves the model folder into its final
 * place under app files. The download is skipped when isReady already finds the model. Progress
 * runs from 0 to 0.9 while bytes arrive and is set to 1 only after the move succeeds.
 */
package com.melrelio.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The speech model the detector loads (Vosk, small English ~40 MB).
 * Downloaded and unpacked into app files; the detector loads it straight
 * from disk.
 */
object WakeModel {
    /**
     * The archive must hold a top-level folder with exactly this name, because that folder is what
     * gets moved out of the staging folder.
     */
    const val NAME = "vosk-model-small-en-us-0.15"

    // The hash below pins the exact archive bytes.
    internal val url get() = "${ApiClient.base}/downloads/models/$NAME.zip"
    /**
     * Compared against lowercase hex built from the digest, so this must stay lowercase.
     */
    private const val SHA256 = "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498"

    fun dir(context: Context): File = File(context.filesDir, "vosk/$NAME")
    /**
     * Readiness rests on this one file, so a tree missing it counts as absent and is downloaded
     * again.
     */
    fun isReady(context: Context): Boolean = File(dir(context), "am/final.mdl").exists()

    suspend fun download(context: Context, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        if (isReady(context)) return@withContext
        val zip = File(context.cacheDir, "$NAME.zip")
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
        }
        try {
            if (conn.responseCode != java.net.HttpURLConnection.HTTP_OK) {
                throw ApiException(conn.responseCode, "Couldn't download the voice model (${conn.responseCode}).")
            }
            // This fallback is used when the server gives no positive length, so progress is only
            // an estimate then.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: 41_205_931L
            conn.inputStream.use { input ->
                zip.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    var copied = 0L
                    var read: Int
                    while (input.read(buf).also { read = it } >= 0) {
                        out.write(buf, 0, read)
                        digest.update(buf, 0, read)
                        copied += read
                        // For example, 20,602,965 of 41,205,931 bytes reports 0.45.
                        onProgress(0.9f * copied / total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (hash != SHA256) {
            // Removed so that a bad archive is never unpacked or reused.
            zip.delete()
            throw ApiException(0, "The voice model failed its integrity check.")
        }
        // Unpacked into a staging folder and moved into place only when whole, so an extraction
        // that fails or is killed never leaves a tree that isReady accepts.
        val base = File(context.filesDir, "vosk.part").apply { deleteRecursively(); mkdirs() }
        // The trailing separator stops a sibling path such as "vosk.partX" from passing the prefix
        // check.
        val baseCanonical = base.canonicalPath + File.separator
        java.util.zip.ZipInputStream(zip.inputStream().buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val out = File(base, entry.name)
                // Reject zip-slip paths.
                if (!out.canonicalPath.startsWith(baseCanonical)) {
                    throw SecurityException("Bad zip entry ${entry.name}")
                }
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zis.copyTo(it) }
                }
                entry = zis.nextEntry
            }
        }
        // Clears any old model tree first so the rename has a free target.
        dir(context).apply { parentFile?.mkdirs(); deleteRecursively() }
        // This fails when the archive has no top-level folder named NAME.
        if (!File(base, NAME).renameTo(dir(context))) throw ApiException(0, "Couldn't unpack the voice model.")
        base.deleteRecursively()
        zip.delete()
        onProgress(1f)
    }
}
