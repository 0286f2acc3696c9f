package com.melrelio.app

import android.content.Context
import org.json.JSONObject

/**
 * The caller's friends list, fetched from /people and cached in prefs.
 * Spoken names/handles are resolved against the accepted entries of this list.
 */
object Friends {

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE)

    fun parse(json: JSONObject): List<Friend> {
        val arr = json.getJSONArray("connections")
        val out = mutableListOf<Friend>()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            val person = c.optJSONObject("person") ?: continue // entries without a person are skipped
            // A connection without "narrate" throws and aborts the whole parse.
            val narrate = c.getJSONObject("narrate")
            // optString yields "null" for a JSON null, which is why such handles are dropped.
            out += Friend(
                connectionId = c.getString("id"),
                userId = person.getString("id"),
                name = person.optString("name"),
                handle = person.optString("handle").takeIf { it.isNotBlank() && it != "null" },
                narrateMe = narrate.optBoolean("me"),
                narrateThem = narrate.optBoolean("them"),
                status = c.getString("status"),
                incoming = c.optString("direction") == "incoming",
            )
        }
        return out
    }

    /** Fetch /people, cache, and return. Without a token the cached list is returned. */
    suspend fun refresh(context: Context, api: ApiClient = ApiClient()): List<Friend> {
        val token = TokenStore(context).token() ?: return cached(context)
        val root = api.get("/people", token)
        // The raw body is stored before parsing, so an unparseable body is still cached.
        prefs(context).edit().putString("friends", root.toString()).apply()
        return parse(root)
    }

    fun cached(context: Context): List<Friend> {
        val raw = prefs(context).getString("friends", null) ?: return emptyList()
        // A corrupt cache reads as no friends rather than throwing.
        return runCatching { parse(JSONObject(raw)) }.getOrDefault(emptyList())
    }

    /**
     * Resolve a spoken phrase like "dad" or "dad that dinner's at 7" against the
     * accepted friends, case-insensitively. Returns the Friend plus the leftover
     * message (prefix stripped), or null if nobody matched. Longest alias wins so
     * "sam" doesn't swallow "samantha".
     */
    fun match(context: Context, text: String): Pair<Friend, String>? {
        val lower = text.lowercase().trim()
        // Aliases are full name, first word, handle and @handle. An alias must equal the text or
        // be followed by a space, so "dad" never matches "daddy".
        val candidates = cached(context).filter { it.status == "accepted" }
            .flatMap { f -> listOf(f.name.lowercase(), f.name.lowercase().substringBefore(' '),
                                   f.handle?.lowercase(), f.handle?.let { "@${it.lowercase()}" }).filterNotNull()
                .map { a -> f to a } }
            .filter { (_, a) -> a.isNotBlank() && (lower == a || lower.startsWith("$a ")) }
        val best = candidates.maxByOrNull { it.second.length } ?: return null
        // "Dad that dinner's at 7" leaves "dinner's at 7", lowercased.
        val rest = lower.removePrefix(best.second).trim()
            .removePrefix("that ").removePrefix("saying ").trim()
        return best.first to rest
    }
}
