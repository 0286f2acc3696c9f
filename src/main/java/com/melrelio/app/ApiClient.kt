package com.melrelio.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A JSON client for the MelreLio backend. Every call runs on the IO dispatcher and returns the
 * response's JSON object; an HTTP error throws [ApiException] with the server's message.
 */
class ApiClient {

    suspend fun get(path: String, bearer: String? = null): JSONObject = call("GET", path, bearer, null)

    suspend fun post(path: String, bearer: String? = null, body: JSONObject = JSONObject()): JSONObject =
        call("POST", path, bearer, body)

    suspend fun delete(path: String, bearer: String?): JSONObject = call("DELETE", path, bearer, null)

    suspend fun patchJson(path: String, bearer: String?, body: JSONObject): JSONObject =
        call("PATCH", path, bearer, body)

    private suspend fun call(method: String, path: String, bearer: String?, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = try {
                (URL(base + path).openConnection() as HttpURLConnection).apply {
                    // HttpURLConnection knows no PATCH, so it goes as a POST that names it.
                    requestMethod = if (method == "PATCH") "POST" else method
                    if (method == "PATCH") setRequestProperty("X-HTTP-Method-Override", "PATCH")
                    connectTimeout = 20_000
                    // The inbox long poll holds a request for up to 25 seconds.
                    readTimeout = 40_000
                    setRequestProperty("Accept", "application/json")
                    bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
            } catch (e: java.io.IOException) {
                throw ApiException(0, "Couldn't reach MelreLio. Check your connection.")
            }
            try {
                val code = try { conn.responseCode } catch (e: java.io.IOException) {
                    throw ApiException(0, "Couldn't reach MelreLio. Check your connection.")
                }
                val text = (if (code < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (code >= 400) {
                    // The server's own words are what the user sees.
                    val message = json.optString("error").ifBlank { json.optString("message") }
                        .ifBlank { "Request failed ($code)." }
                    throw ApiException(code, message)
                }
                json
            } finally {
                conn.disconnect()
            }
        }

    companion object {
        /**
         * The backend's base URL: BuildConfig.API_BASE_URL unless the "melrelio.api_base_url"
         * setting points elsewhere (runs and tests point it at the local stand-in server).
         */
        val base: String
            get() = System.getProperty("melrelio.api_base_url") ?: BuildConfig.API_BASE_URL
    }
}

/** An HTTP error from the backend; [code] 0 is a local failure. */
class ApiException(val code: Int, message: String) : Exception(message) {
    val isUnauthorized: Boolean get() = code == 401
}
