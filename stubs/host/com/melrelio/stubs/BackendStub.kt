// Stand-in for the MelreLio backend (BuildConfig.API_BASE_URL): an HTTP server on 127.0.0.1 with in-memory
// state serving the endpoints the app calls, in the shapes its parsers read. Chat, news, YouTube search,
// routine suggestion and the PC/router agents are plain stand-ins computing from the request and state.
//
// Reminder form (what ReminderSpec.fromBackend reads; every reminder is stored this one way):
//   recurrence    "once" | "daily" | "weekly:MONDAY,WEDNESDAY" (DayOfWeek names, Monday first)
//   scheduledTime ISO local date-time of the first occurrence, minute precision, e.g. "2025-03-10T07:30":
//                 its time of day is the reminder's time; for "once" its date is the day
//   timezone      IANA zone id of the account, e.g. "Europe/Berlin"
// Also listed: status "scheduled", source ("voice" from POST /reminders, "routine" from approve),
// createdAt, and next (ISO offset date-time of the next occurrence, null once a one-off has passed).
package com.melrelio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStub {

    /** The legal version /legal and /auth/config advertise. */
    @Volatile var legalVersion = "2025-01"

    /** The build /downloads/latest.json offers; by default the app's own, so no update. */
    @Volatile var latestVersionCode = 9
    @Volatile var latestVersionName = "0.8.0"

    /** "http://127.0.0.1:PORT", set by [start]. */
    var url = ""
        private set

    private var server: HttpServer? = null
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var seq = 0
    private var lastStamp = 0L
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val conns = mutableListOf<Conn>()

    /** Other records by kind; each holds "_owner" (and "_to" for messages); "_" keys stay private. */
    private val table = listOf("messages", "badde", "tasks", "reminders", "checkIns", "goals", "routines", "devices")
        .associateWith { mutableListOf<JSONObject>() }

    private class User(
        val id: String, val email: String, val password: String?, var name: String, var handle: String,
        var assistantName: String, val timezone: String, var legalVersion: String, val createdAt: String,
    )

    /** A request or friendship; [narrate] holds the ids of the sides that want the other read out. */
    private class Conn(val id: String, val from: User, val to: User, var status: String, val createdAt: String) {
        val narrate = mutableSetOf<String>()
    }

    private class Fail(val code: Int, message: String) : Exception(message)

    fun start(): BackendStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}"
        return this
    }

    fun install(): BackendStub = start().also { System.setProperty(BASE_URL, it.url) }

    fun stop() {
        val s = server ?: return
        server = null
        s.stop(0)
        (s.executor as? ExecutorService)?.shutdownNow()
        if (System.getProperty(BASE_URL) == url) System.clearProperty(BASE_URL)
    }

    // -- Direct state access for tests --------------------------------------------

    /** Creates the account when missing (current legal version accepted); returns a new token. */
    fun account(email: String, password: String = "password1"): String =
        locked { session(byEmail(email) ?: create(email, password, null, legalVersion)).getString("token") }

    /** Makes two accounts friends, accepting a pending request between them if there is one. */
    fun befriend(a: String, b: String): Unit = locked {
        val (x, y) = known(a) to known(b)
        (conns.firstOrNull { x in it && y in it } ?: Conn(id("c"), x, y, "", now()).also { conns += it }).status = "accepted"
    }

    /** A friend message, as the recipient sees it. */
    fun message(from: String, to: String, text: String): JSONObject =
        locked { asMessage(addMessage(known(from), known(to), text), known(to)) }

    /** Unread Badde mail, as scheduled news would drop it into the Badde inbox. */
    fun mail(email: String, text: String, links: List<Pair<String, String>> = emptyList()): JSONObject =
        locked { asLine(add("badde", known(email), obj("role" to "badde", "text" to text, "links" to links(links), "read" to false))) }

    /** Everything stored for one account: user, connections and each record kind, as the API shows them. */
    fun state(email: String): JSONObject = locked {
        val u = known(email)
        val s = obj("user" to u.json(), "connections" to JSONArray(conns.filter { u in it }.map { it.json(u) }))
        table.forEach { (kind, list) ->
            s.put(kind, JSONArray(list.filter { it.optString("_owner") == u.id || it.optString("_to") == u.id }.map {
                when (kind) { "messages" -> asMessage(it, u); "badde" -> asLine(it); "reminders" -> asReminder(it); else -> pub(it) }
            }))
        }
        s
    }

    // -- HTTP -------------------------------------------------------------------------

    private fun <T> locked(block: () -> T): T = lock.withLock { block().also { changed.signalAll() } }

    private fun serve(ex: HttpExchange) {
        try {
            val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
            val path = ex.requestURI.path.trimEnd('/')
            if (method == "GET" && path.startsWith("/downloads/")) return download(ex, path)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
            // Reads leave long polls asleep; every other call wakes them.
            val out = if (method == "GET") lock.withLock { route(method, path, q, body, bearer) }
            else locked { route(method, path, q, body, bearer) }
            send(ex, 200, out)
        } catch (e: Fail) {
            send(ex, e.code, obj("error" to e.message))
        } catch (e: JSONException) {
            send(ex, 400, obj("error" to "Bad request: ${e.message}"))
        } catch (e: Exception) {
            runCatching { send(ex, 500, obj("error" to e.toString())) }
        }
    }

    private fun route(m: String, path: String, q: Map<String, String>, b: JSONObject, bearer: String?): JSONObject {
        val parts = path.split('/').drop(1)
        val id = parts.firstOrNull { it.matches(ID) }.orEmpty()
        val key = "$m /" + parts.joinToString("/") { if (it.matches(ID)) "{}" else it }
        when (key) {
            "GET /auth/config" -> return obj("google" to obj("clientId" to "stub-client"), "passwordLogin" to true,
                "legal" to obj("version" to legalVersion))
            "GET /legal" -> return obj("version" to legalVersion)
            "POST /auth/register" -> {
                if (b.optString("password").length < 8) throw Fail(400, "Use at least 8 characters for the password.")
                return session(create(b.optString("email"), b.optString("password"), b.optString("timezone"), b.optString("acceptLegal")))
            }
            "POST /auth/login" -> return session(byEmail(b.optString("email"))
                ?.takeIf { it.password != null && it.password == b.optString("password") }
                ?: throw Fail(401, "Wrong email or password."))
            "POST /auth/google" -> {
                // The credential-provider stand-in's id tokens read "stub-google:<email>".
                val email = b.optString("idToken").takeIf { it.startsWith(GOOGLE) }?.removePrefix(GOOGLE)
                    ?: throw Fail(401, "Google sign-in failed: the id token was not accepted.")
                val accept = b.optString("acceptLegal")
                // Any id token carrying the prefix signs in as the email after it, and an unknown
                // email gets a new account with no password; nothing checks a signature, audience
                // or expiry, whereas a Google ID token is normally accepted only after it is
                // verified against Google's signing keys.
                val u = byEmail(email) ?: create(email, null, b.optString("timezone"), accept)
                if (accept == legalVersion) u.legalVersion = accept
                return session(u)
            }
        }
        val me = bearer?.let { tokens[it] } ?: throw Fail(401, "Please sign in again.")
        return when (key) {
            "GET /me" -> obj("user" to me.json())
            "PATCH /me" -> {
                val handle = b.optString("handle").trim().removePrefix("@")
                if (byHandle(handle).let { it != null && it !== me }) throw Fail(409, "@$handle is taken.")
                if (handle.isNotEmpty()) me.handle = handle
                b.optString("name").trim().takeIf { it.isNotEmpty() }?.let { me.name = it }
                b.optString("assistantName").trim().takeIf { it.isNotEmpty() }?.let { me.assistantName = it }
                obj("user" to me.json())
            }
            "DELETE /me" -> {
                if (q["confirm"] != "DELETE") throw Fail(400, "Confirm with confirm=DELETE.")
                users -= me
                tokens.values.removeAll { it === me }
                conns.removeAll { me in it }
                table.values.forEach { l -> l.removeAll { it.optString("_owner") == me.id || it.optString("_to") == me.id } }
                ok()
            }
            "POST /legal/accept" -> {
                val v = b.optString("version")
                if (v != legalVersion) throw Fail(409, "Version $v is not the current one ($legalVersion).")
                me.legalVersion = v
                ok()
            }
            "GET /people" -> obj("connections" to JSONArray(conns.filter { me in it }.map { it.json(me) }))
            "POST /people/requests" -> {
                val who = b.optString("to").trim()
                val other = (if ('@' in who.drop(1)) byEmail(who) else byHandle(who.removePrefix("@")))
                    ?: throw Fail(404, "No one on MelreLio goes by $who.")
                if (other === me) throw Fail(400, "That's you.")
                if (conns.any { me in it && other in it }) throw Fail(409, "You and ${other.name} are already connected or have a request pending.")
                obj("connection" to Conn(id("c"), me, other, "pending", now()).also { conns += it }.json(me))
            }
            "POST /people/{}/accept" -> {
                val c = conn(me, id)
                if (c.to !== me || c.status != "pending") throw Fail(409, "There's no request to accept.")
                c.status = "accepted"
                obj("connection" to c.json(me))
            }
            "DELETE /people/{}" -> { conns -= conn(me, id); ok() }
            "PATCH /people/{}/narrate" -> {
                val c = conn(me, id)
                if (c.status != "accepted") throw Fail(409, "Narrate mode needs an accepted friend.")
                if (b.optBoolean("on")) c.narrate += me.id else c.narrate -= me.id
                obj("connection" to c.json(me))
            }
            "GET /messages" -> {
                val after = q["after"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
                q["wait"]?.toLongOrNull()?.let { return poll(me, after, it) }
                val peer = q["with"]
                val list = rows("messages").filter { msg ->
                    val from = msg.getString("_owner")
                    val to = msg.getString("_to")
                    when {
                        q["unread"] == "true" -> to == me.id && !msg.getBoolean("read")
                        peer != null -> from == me.id && to == peer || from == peer && to == me.id
                        else -> from == me.id || to == me.id
                    } && newer(msg, after)
                }
                obj("messages" to JSONArray(list.map { asMessage(it, me) }))
            }
            "POST /messages" -> {
                val to = users.firstOrNull { it.id == b.optString("to") } ?: throw Fail(404, "No such person.")
                if (friendship(me, to) == null) throw Fail(403, "You can only message your Badde friends.")
                obj("message" to asMessage(addMessage(me, to, text(b, "text")), me))
            }
            "POST /messages/read" -> {
                val ids = b.optJSONArray("ids") ?: JSONArray()
                val wanted = (0 until ids.length()).map { ids.getString(it) }.toSet()
                val hit = (rows("messages").filter { it.getString("_to") == me.id } + mine("badde", me)).filter { it.getString("id") in wanted }
                hit.forEach { it.put("read", true) }
                ok().put("read", hit.size)
            }
            // Opening the Badde thread reads its mail.
            "GET /badde/messages" -> obj("messages" to JSONArray(mine("badde", me).map { asLine(it.put("read", true)) }))
            "POST /badde/messages" -> {
                val text = text(b, "text")
                val turns = mine("badde", me).count { it.getString("role") == "user" }
                val asked = add("badde", me, obj("role" to "user", "text" to text, "links" to JSONArray(), "read" to true))
                val search = "https://duckduckgo.com/?q=" + URLEncoder.encode(text, "UTF-8")
                val reply = add("badde", me, obj("role" to "badde", "text" to chat(me, text, turns),
                    "links" to links(listOf("Search: $text" to search)), "read" to true))
                obj("messages" to JSONArray(listOf(asLine(asked), asLine(reply))))
            }
            "GET /badde/tasks" -> obj("tasks" to JSONArray(mine("tasks", me).map { pub(it) }))
            "POST /badde/tasks" -> {
                val topic = text(b, "topic")
                val t = when (b.optString("kind")) {
                    "news" -> {
                        val at = hhmm(b.optString("localTime", "07:00"))
                        val weekdays = b.optString("days") == "weekdays"
                        obj("kind" to "news", "localTime" to "$at", "days" to if (weekdays) "weekdays" else "daily",
                            "description" to "${cap(topic)} news ${if (weekdays) "every weekday" else "every day"} at $at")
                    }
                    "breaking" -> obj("kind" to "breaking", "description" to "Breaking news on $topic")
                    else -> throw Fail(400, "A task is news or breaking.")
                }
                obj("task" to pub(add("tasks", me, t.put("topic", topic))))
            }
            "DELETE /badde/tasks" -> {
                val topic = q["topic"]?.trim()?.takeIf { it.isNotEmpty() }
                val gone = mine("tasks", me).filter { t ->
                    q["id"]?.let { t.getString("id") == it }
                        ?: topic?.let { t.getString("topic").contains(it, true) || it.contains(t.getString("topic"), true) }
                        ?: throw Fail(400, "Give an id or a topic.")
                }
                rows("tasks").removeAll(gone)
                obj("deleted" to JSONArray(gone.map { it.getString("description") }))
            }
            // The news stand-in: one item per topic named, also mailed to the Badde inbox with its links.
            "POST /badde/news" -> {
                val topic = text(b, "topic")
                val items = topic.split(Regex(",|\\band\\b")).map { it.trim() }.filter { it.isNotEmpty() }.map {
                    obj("title" to "${cap(it)}: the latest from today", "source" to "${cap(it)} Desk", "publishedAt" to now(),
                        "url" to "https://example.com/news/" + it.lowercase().replace(Regex("[^a-z0-9]+"), "-"))
                }
                add("badde", me, obj("role" to "badde", "read" to false,
                    "text" to "The latest on $topic:\n" + items.joinToString("\n") { it.getString("title") },
                    "links" to links(items.map { it.getString("title") to it.getString("url") })))
                obj("items" to JSONArray(items))
            }
            "POST /assistant/chat" -> obj("reply" to chat(me, text(b, "message"), b.optJSONArray("history")?.length() ?: 0))
            "GET /integrations/youtube/search" -> {
                val query = q["q"].orEmpty().trim().ifEmpty { throw Fail(400, "Search for what?") }
                obj("video" to obj("title" to cap(query), "videoId" to "yt" + Integer.toHexString(query.lowercase().hashCode()).padStart(9, '0')))
            }
            "GET /reminders" -> obj("reminders" to JSONArray(mine("reminders", me).map { asReminder(it) }))
            "POST /reminders" -> {
                val days = if (b.optBoolean("daily")) DayOfWeek.values().toSet() else dayList(b.optJSONArray("daysOfWeek"))
                val date = runCatching { LocalDate.parse(b.optString("date")) }.getOrNull()
                val r = addReminder(me, text(b, "title"), hhmm(b.optString("localTime")), days, date, b.optString("source").ifBlank { "voice" })
                obj("reminder" to asReminder(r))
            }
            "DELETE /reminders/{}" -> { rows("reminders").remove(find("reminders", me, id)); ok() }
            "POST /reminders/{}/check-ins" -> {
                val r = find("reminders", me, id)
                val status = b.optString("status")
                val title = r.getString("title")
                val next = upcoming(r)?.format(DateTimeFormatter.ofPattern("EEEE 'at' HH:mm", Locale.ENGLISH))
                val done = mine("checkIns", me).count { it.getString("reminderId") == id && it.getString("status") == "completed" } + 1
                val followUp = when (status) {
                    "completed" -> "Nice work on $title! That's $done done so far."
                    "partially_completed" -> "Part of $title still counts." + (next?.let { " Next go: $it." } ?: "")
                    "missed" -> "No worries about $title." + (next?.let { " Next chance: $it." } ?: "")
                    else -> throw Fail(400, "Status is completed, partially_completed or missed.")
                }
                obj("checkIn" to pub(add("checkIns", me, obj("reminderId" to id, "status" to status, "followUp" to followUp))))
            }
            "POST /goals" -> obj("goal" to pub(add("goals", me, obj("title" to text(b, "title"), "desiredOutcome" to b.optString("desiredOutcome")))))
            "POST /routines/propose" -> propose(me, find("goals", me, b.optString("goalId")), b.optString("availability").trim())
            "POST /routines/{}/approve" -> {
                val r = find("routines", me, id)
                val s = r.getJSONObject("proposedSchedule")
                val days = dayList(b.optJSONArray("daysOfWeek") ?: s.getJSONArray("daysOfWeek"))
                if (days.isEmpty()) throw Fail(400, "Pick at least one day.")
                val at = hhmm(b.optString("localTime").ifBlank { s.getString("localTime") })
                val reminder = addReminder(me, r.getString("title"), at, days, null, "routine")
                r.put("status", "approved").put("reminderId", reminder.getString("id"))
                obj("routine" to pub(r), "reminder" to asReminder(reminder))
            }
            "GET /devices" -> obj("devices" to JSONArray(mine("devices", me).map { pub(it) }))
            "POST /devices" -> addDevice(me, b)
            "DELETE /devices/{}" -> { rows("devices").remove(find("devices", me, id)); ok() }
            "POST /devices/{}/commands" -> ok().put("result", agent(me, find("devices", me, id), b.optString("action"),
                b.optJSONObject("args") ?: JSONObject(), b.optBoolean("confirmed")))
            else -> throw Fail(404, "No such endpoint: $m $path")
        }
    }

    /** The long poll: up to [wait] seconds for messages or Badde mail after [after], or a change in requests. */
    private fun poll(me: User, after: Instant?, wait: Long): JSONObject {
        val deadline = System.nanoTime() + wait.coerceIn(0, 60) * 1_000_000_000L
        var first: List<Conn>? = null
        while (true) {
            val fresh = rows("messages").filter { it.getString("_to") == me.id && newer(it, after) }
            val unread = mine("badde", me).filter { it.getString("role") == "badde" && !it.getBoolean("read") }
            val mail = unread.filter { newer(it, after) }
            val requests = conns.filter { it.to === me && it.status == "pending" }
            if (first == null) first = requests
            val left = deadline - System.nanoTime()
            if (fresh.isNotEmpty() || mail.isNotEmpty() || requests != first || left <= 0) {
                return obj("messages" to JSONArray(fresh.map { asMessage(it, me) }),
                    "requests" to JSONArray(requests.map { it.json(me).put("from", it.from.person()) }),
                    "badde" to JSONArray(mail.map { asLine(it) }), "baddeUnread" to unread.size)
            }
            changed.awaitNanos(left)
        }
    }

    /** The routine suggestion stand-in: days and a time read from the availability text. */
    private fun propose(me: User, goal: JSONObject, text: String): JSONObject {
        val t = text.lowercase()
        val named = DayOfWeek.values().filter { Regex("\\b" + it.name.take(3).lowercase()).containsMatchIn(t) }.toSet()
        val days = when {
            "weekday" in t -> DayOfWeek.values().take(5).toSet()
            "weekend" in t -> setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
            Regex("every ?day|daily").containsMatchIn(t) -> DayOfWeek.values().toSet()
            named.isNotEmpty() -> named
            else -> setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY)
        }
        // "7:30", "7 pm" or "19:00"; otherwise morning or evening.
        val g = Regex("\\b(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?\\b").findAll(t).map { it.groupValues }.firstOrNull { it[2] + it[3] != "" }
        val h = g?.get(1)?.toInt()?.let { if (g[3] == "pm" && it < 12) it + 12 else if (g[3] == "am" && it == 12) 0 else it }
        val at = runCatching { LocalTime.of(h!!, g!![2].ifEmpty { "0" }.toInt()) }.getOrElse { LocalTime.of(if ("morning" in t) 7 else 18, 0) }
        val title = goal.getString("title")
        val rationale = days.sorted().joinToString { cap(it.name.lowercase()) } + " at $at" +
            (if (text.isEmpty()) "" else " fit \"$text\"") + " and keep $title moving."
        val r = add("routines", me, obj("goalId" to goal.getString("id"), "title" to title, "status" to "proposed",
            "action" to "Work on $title", "rationale" to rationale,
            "proposedSchedule" to obj("daysOfWeek" to JSONArray(days.sorted().map { it.name }), "localTime" to "$at", "timezone" to me.timezone)))
        return obj("routine" to pub(r), "rationale" to rationale)
    }

    private fun addDevice(me: User, b: JSONObject): JSONObject {
        val name = text(b, "name")
        val d = obj("kind" to b.optString("kind"), "name" to name, "online" to true, "installId" to null,
            "_apps" to JSONArray(), "_boots" to 0, "_locked" to false)
        val out = JSONObject()
        when (b.optString("kind")) {
            "pc" -> {
                d.put("method", "agent").put("detail", "agent script")
                out.put("agentToken", "agent-" + UUID.randomUUID()).put("check", "Added $name. Run the agent script on it to link it.")
            }
            "router" -> {
                val r = b.optJSONObject("router") ?: throw Fail(400, "Router settings are missing.")
                val where = text(r, "host") + ":" + r.optInt("port")
                val via = if (r.optString("method") == "ssh") "SSH" else "the RouterOS API" + if (r.optBoolean("tls")) " with TLS" else ""
                d.put("method", r.optString("method")).put("detail", where).put("_router", r)
                out.put("check", "Added $name. I'll reach it at $where over $via as ${r.optString("username")}.")
            }
            else -> throw Fail(400, "I can add a PC or a router.")
        }
        return out.put("device", pub(add("devices", me, d)))
    }

    /** The PC/router agent stand-in: answers from the action, its argument and the device's state. */
    private fun agent(me: User, d: JSONObject, action: String, args: JSONObject, confirmed: Boolean): String {
        val name = d.getString("name")
        val open = d.getJSONArray("_apps").let { a -> (0 until a.length()).map { a.getString(it) } }
        val app = args.optString("app").trim()
        if (action in setOf("reboot", "restart", "shutdown") && !confirmed) throw Fail(403, "Confirm that with your fingerprint or PIN first.")
        if (!d.getBoolean("online")) throw Fail(409, "$name is offline.")
        val online = listOf("this phone") + mine("devices", me).filter { it !== d && it.getString("kind") == "pc" && it.getBoolean("online") }
            .map { it.getString("name") }
        return when (action) {
            "status" -> if (d.getString("kind") == "router") "$name is up, rebooted ${d.getInt("_boots")} times; ${online.size} devices online."
            else "$name is on${if (d.getBoolean("_locked")) " and locked" else ""}. Open: ${open.joinToString().ifEmpty { "nothing" }}."
            "users" -> "${online.size} devices online: ${online.joinToString()}."
            "open" -> "Opening ${app.ifEmpty { throw Fail(400, "Which app?") }} on $name.".also { d.put("_apps", JSONArray(open - app + app)) }
            "close" -> if (app in open) "Closed $app on $name.".also { d.put("_apps", JSONArray(open - app)) } else "$app isn't open on $name."
            "lock" -> "Locked $name.".also { d.put("_locked", true) }
            "reboot", "restart" -> "Rebooting $name.".also { d.put("_boots", d.getInt("_boots") + 1).put("_apps", JSONArray()).put("_locked", false) }
            "shutdown" -> "Shutting down $name.".also { d.put("online", false).put("_apps", JSONArray()) }
            "command" -> routerCommand(text(args, "command"), name)
            // A router runs any other action as its own command line (the app sends "/interface print stats" as the action).
            else -> if (d.getString("kind") == "router") routerCommand(action, name) else throw Fail(400, "$name can't do \"$action\".")
        }
    }

    private fun routerCommand(line: String, name: String) =
        if (line.startsWith("echo ")) line.drop(5) else "${line.substringBefore(' ')}: ran on $name (${line.split(' ').size} words)."

    private fun download(ex: HttpExchange, path: String) {
        val name = path.substringAfterLast('/')
        when {
            name == "latest.json" -> send(ex, 200, obj("versionCode" to latestVersionCode, "versionName" to latestVersionName,
                "notes" to "MelreLio $latestVersionName", "url" to "$url/downloads/melrelio-$latestVersionName.apk"))
            // The file served here is a small zip holding one text entry named
            // AndroidManifest.xml, so although latest.json offers it as the update, Android's
            // package installer cannot install it, unlike a real release APK, which is a signed
            // package with a compiled manifest and code.
            name == "melrelio-$latestVersionName.apk" -> bytes(ex, zip("AndroidManifest.xml", "stand-in for $name"))
            // Not the pinned voice model: WakeModel's integrity check refuses it.
            path.startsWith("/downloads/models/") && name.endsWith(".zip") ->
                bytes(ex, zip(name.removeSuffix(".zip") + "/README.txt", "Stand-in archive, not the voice model."))
            else -> send(ex, 404, obj("error" to "No such download."))
        }
    }

    // -- Helpers ------------------------------------------------------------------------

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) = bytes(ex, json.toString().toByteArray(), code)

    private fun bytes(ex: HttpExchange, data: ByteArray, code: Int = 200) {
        val json = data.firstOrNull() == '{'.code.toByte()
        ex.responseHeaders.set("Content-Type", if (json) "application/json; charset=utf-8" else "application/octet-stream")
        ex.sendResponseHeaders(code, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }

    private fun zip(name: String, text: String): ByteArray = ByteArrayOutputStream().also { bo ->
        ZipOutputStream(bo).use { it.putNextEntry(ZipEntry(name)); it.write(text.toByteArray()); it.closeEntry() }
    }.toByteArray()

    private fun create(email: String, password: String?, timezone: String?, legal: String?): User {
        val e = email.trim().lowercase()
        if (!e.matches(Regex("[^@\\s]+@[^@\\s]+"))) throw Fail(400, "Enter a valid email address.")
        if (byEmail(e) != null) throw Fail(409, "An account with that email already exists.")
        val local = e.substringBefore('@')
        val base = local.filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "user" }
        var handle = base
        var n = 1
        while (byHandle(handle) != null) handle = base + ++n
        val zone = timezone?.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: "UTC"
        val name = local.split('.', '_', '-').filter { it.isNotEmpty() }.joinToString(" ") { cap(it) }
        return User(id("u"), e, password, name, handle, "Badde", zone, if (legal == legalVersion) legalVersion else "", now())
            .also { users += it }
    }

    private fun session(u: User) = obj("token" to "tok-${UUID.randomUUID()}".also { tokens[it] = u }, "user" to u.json())

    private fun User.person() = obj("id" to id, "name" to name, "handle" to handle)
    private fun User.json() = person().put("email", email).put("assistantName", assistantName)
        .put("timezone", timezone).put("legalVersion", legalVersion).put("createdAt", createdAt)

    private operator fun Conn.contains(u: User) = from === u || to === u
    private fun Conn.json(me: User): JSONObject {
        val other = if (from === me) to else from
        return obj("id" to id, "status" to status, "direction" to if (to === me) "incoming" else "outgoing", "person" to other.person(),
            "narrate" to obj("me" to (me.id in narrate), "them" to (other.id in narrate)), "createdAt" to createdAt)
    }

    private fun byEmail(email: String) = users.firstOrNull { it.email == email.trim().lowercase() }
    private fun byHandle(handle: String) = users.firstOrNull { it.handle.equals(handle, ignoreCase = true) }
    private fun known(email: String) = byEmail(email) ?: throw IllegalArgumentException("No account $email")
    private fun conn(me: User, id: String) = conns.firstOrNull { it.id == id && me in it } ?: throw Fail(404, "No such connection.")
    private fun friendship(a: User, b: User) = conns.firstOrNull { it.status == "accepted" && a in it && b in it }

    private fun addMessage(from: User, to: User, text: String) =
        add("messages", from, obj("_to" to to.id, "body" to text, "text" to text, "read" to false))

    /** A friend message as [me] sees it; narrate is the recipient's wish to hear this sender read out. */
    private fun asMessage(o: JSONObject, me: User): JSONObject {
        val from = users.first { it.id == o.getString("_owner") }
        val to = users.first { it.id == o.getString("_to") }
        return pub(o).put("from", from.person()).put("to", to.person()).put("mine", from === me)
            .put("narrate", friendship(from, to)?.narrate?.contains(to.id) == true)
    }

    private fun asLine(o: JSONObject) = pub(o).put("body", o.getString("text"))

    private fun asReminder(o: JSONObject) = pub(o).put("next", upcoming(o)?.toOffsetDateTime()?.toString() ?: JSONObject.NULL)

    private fun addReminder(me: User, title: String, at: LocalTime, days: Set<DayOfWeek>, date: LocalDate?, source: String): JSONObject {
        val zone = ZoneId.of(me.timezone)
        val rec = if (days.isEmpty()) "once" else if (days.size == 7) "daily" else "weekly:" + days.sorted().joinToString(",")
        // A one-off without a date is the next time the clock shows [at].
        val first = if (days.isNotEmpty()) upcoming(rec, LocalDate.now(zone).atTime(at), zone)!!.toLocalDateTime()
        else (date ?: LocalDate.now(zone).let { if (LocalTime.now(zone) < at) it else it.plusDays(1) }).atTime(at)
        return add("reminders", me, obj("title" to title, "recurrence" to rec, "scheduledTime" to "$first", "timezone" to zone.id,
            "status" to "scheduled", "source" to source))
    }

    private fun upcoming(o: JSONObject) =
        upcoming(o.getString("recurrence"), LocalDateTime.parse(o.getString("scheduledTime")), ZoneId.of(o.getString("timezone")))

    private fun upcoming(rec: String, at: LocalDateTime, zone: ZoneId): ZonedDateTime? {
        val now = ZonedDateTime.now(zone)
        if (rec == "once") return at.atZone(zone).takeIf { it.isAfter(now) }
        val days = if (rec == "daily") DayOfWeek.values().toSet() else rec.removePrefix("weekly:").split(',').map { DayOfWeek.valueOf(it) }.toSet()
        return (0L..7L).map { now.toLocalDate().plusDays(it).atTime(at.toLocalTime()).atZone(zone) }
            .first { it.dayOfWeek in days && it.isAfter(now) && !it.toLocalDateTime().isBefore(at) }
    }

    private fun rows(kind: String) = table.getValue(kind)
    private fun mine(kind: String, me: User) = rows(kind).filter { it.getString("_owner") == me.id }
    private fun find(kind: String, me: User, id: String) =
        mine(kind, me).firstOrNull { it.getString("id") == id } ?: throw Fail(404, "Not found: $id")

    private fun add(kind: String, owner: User, o: JSONObject): JSONObject =
        o.put("id", id(kind.take(3).lowercase())).put("_owner", owner.id).put("createdAt", now()).also { rows(kind) += it }

    /** A copy without the private "_" keys. */
    private fun pub(o: JSONObject) = JSONObject().also { c -> o.keys().forEach { if (!it.startsWith("_")) c.put(it, o.get(it)) } }

    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().also { o -> kv.forEach { o.put(it.first, it.second ?: JSONObject.NULL) } }

    private fun ok() = obj("ok" to true)

    private fun links(list: List<Pair<String, String>>) = JSONArray(list.map { obj("title" to it.first, "url" to it.second) })

    private fun text(b: JSONObject, key: String) = b.optString(key).trim().ifEmpty { throw Fail(400, "The $key is missing.") }

    private fun newer(o: JSONObject, after: Instant?) = after == null || Instant.parse(o.getString("createdAt")).isAfter(after)

    /** The chat model stand-in: an echo that counts words and earlier turns. */
    private fun chat(me: User, text: String, turns: Int) =
        "${me.assistantName} heard \"$text\" (${text.split(Regex("\\s+")).size} words" +
            (if (turns > 0) ", after $turns earlier turns" else "") + "). There's no model behind this server, so I can only echo it."

    private fun hhmm(s: String): LocalTime = runCatching {
        val (h, m) = s.trim().split(':').map { it.toInt() }
        LocalTime.of(h, m)
    }.getOrElse { throw Fail(400, "Give the time as HH:mm, not \"$s\".") }

    private fun dayList(a: JSONArray?): Set<DayOfWeek> = (0 until (a?.length() ?: 0)).map {
        runCatching { DayOfWeek.valueOf(a!!.getString(it).trim().uppercase()) }.getOrElse { _ -> throw Fail(400, "Unknown day.") }
    }.toSet()

    private fun cap(s: String) = s.split(' ').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    private fun id(prefix: String) = "$prefix-${++seq}"

    /** ISO instants with millis, strictly increasing, so cursors and string order both hold. */
    private fun now(): String {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return STAMP.format(Instant.ofEpochMilli(lastStamp))
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    companion object {
        /** The system property the app's ApiClient reads its base URL from. */
        const val BASE_URL = "melrelio.api_base_url"
        private const val GOOGLE = "stub-google:"
        private val ID = Regex("[a-z]+-\\d+")
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)
    }
}
