/*
 * Stores reminder specs as one JSON array string under a single key in private SharedPreferences.
 * Every read goes through all(), which decodes the whole array each time. Writes rebuild the full
 * list and hand it to save, which re-encodes everything. Because writes use apply(), later reads
 * in the same process see the new list even before it reaches disk.
 */
package com.melrelio.app

import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class ReminderRepository(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("melrelio_reminders", Context.MODE_PRIVATE)

    fun all(): List<ReminderSpec> {
        // With no stored key yet, there are no reminders, so this returns an empty list rather
        // than failing.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // A stored value that isn't valid JSON is treated as empty, so callers never see a parse
        // exception.
        val array = try {
            JSONArray(raw)
        } catch (error: Throwable) {
            return emptyList()
        }
        val result = mutableListOf<ReminderSpec>()
        for (i in 0 until array.length()) {
            // Each entry decodes independently; an entry with missing or
            // invalid fields is skipped instead of failing the whole list.
            val spec = try {
                val entry = array.getJSONObject(i)
                val daysRaw = entry.getJSONArray("days")
                // A missing or blank date decodes as null, which matches save writing "date" only
                // when one is set.
                ReminderSpec(
                    id = entry.getString("id"),
                    title = entry.getString("title"),
                    days = (0 until daysRaw.length())
                        .map { DayOfWeek.valueOf(daysRaw.getString(it)) }
                        .toSet(),
                    time = LocalTime.parse(entry.getString("time")),
                    zone = ZoneId.of(entry.getString("zone")),
                    date = entry.optString("date").takeIf { it.isNotBlank() }?.let(LocalDate::parse),
                )
            } catch (error: Throwable) {
                null
            }
            if (spec != null) result.add(spec)
        }
        return result
    }

    fun find(id: String): ReminderSpec? = all().firstOrNull { it.id == id }

    fun upsert(spec: ReminderSpec) {
        // Any entry with the same id is dropped and the new spec is appended, so updating b in [a,
        // b, c] gives [a, c, b'].
        save((all().filterNot { it.id == spec.id }) + spec)
    }

    fun clear() {
        // After removal, all() takes the missing-key path and returns an empty list.
        prefs.edit().remove(KEY).apply()
    }

    /**
     * Stores the list exactly as given, without merging by id, so duplicates in specs stay
     * duplicated.
     */
    fun replaceAll(specs: List<ReminderSpec>) {
        save(specs)
    }

    private fun save(specs: List<ReminderSpec>) {
        val array = JSONArray()
        specs.forEach { spec ->
            val entry = JSONObject()
                .put("id", spec.id)
                .put("title", spec.title)
                .put("time", spec.time.toString())
                .put("zone", spec.zone.id)
                .put("days", JSONArray(spec.days.map { it.name }))
            // A null date leaves out the "date" key entirely rather than writing a null.
            spec.date?.let { entry.put("date", it.toString()) }
            array.put(entry)
        }
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val KEY = "reminders"
    }
}
