/*
 * Wraps an HTTP JSON API for island events. loadEvents issues a GET and maps the "events" array
 * into IslandEvent objects, while createEvent, cancelEvent and toggleRsvp send JSON POST bodies.
 * All of these go through eventsGet or eventsPostRaw, which read the body from the input stream on
 * a 2xx code and from the error stream otherwise, and return null on any exception. eventsPost
 * sorts a decoded body into a PostOutcome by its "ok" flag, and createEvent and cancelEvent map
 * that onto EventActionResult. friendlyEventReason and eventWhenText turn server reasons and start
 * times into display text.
 */
package stream.truthpower.noddedon

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Failure means the server answered with ok false or no ok at all, and NetworkError means
 * eventsPostRaw returned null.
 */
sealed class RsvpResult {
    /** going = the viewer's NEW RSVP state after the toggle. */
    data class Ok(val going: Boolean, val goingCount: Int) : RsvpResult()
    data object Failure : RsvpResult()
    data object NetworkError : RsvpResult()
}

/**
 * Private to this file; Net is kept separate from Fail, which carries a reason.
 */
private sealed class PostOutcome {
    data object Ok : PostOutcome()
    /**
     * reason is the server's "reason" field, or "unknown" when that field is absent.
     */
    data class Fail(val reason: String) : PostOutcome()
    /**
     * Produced both for a transport failure and for a decoded body that has no "ok" key.
     */
    data object Net : PostOutcome()
}

/** Load the events of an island, as seen by the given user. */
internal suspend fun loadEvents(islandId: String, userId: String): EventsResult =
    withContext(Dispatchers.IO) {
        // Both ids are URL-encoded as UTF-8, so characters such as "&" or spaces cannot split the
        // query string.
        val j = eventsGet(
            "$BASE_URL/events/list" +
                "?island_id=${URLEncoder.encode(islandId, "UTF-8")}" +
                "&user_id=${URLEncoder.encode(userId, "UTF-8")}"
        ) ?: return@withContext EventsResult.NetworkError
        // A reply with ok false or no ok is also reported as NetworkError, so callers get the same
        // result as for a transport failure.
        if (!j.optBoolean("ok", false)) return@withContext EventsResult.NetworkError
        // A missing "events" array gives Loaded with an empty list.
        val arr = j.optJSONArray("events") ?: JSONArray()
        val out = ArrayList<IslandEvent>()
        for (i in 0 until arr.length()) {
            val ev = arr.getJSONObject(i)
            // If going_handles is missing, the event gets an empty handle list.
            val gh = ev.optJSONArray("going_handles") ?: JSONArray()
            out += IslandEvent(
                id = ev.optString("id"),
                kind = ev.optString("kind"),
                startsAt = ev.optStringOrNull("starts_at"),
                whereKind = ev.optString("where_kind"),
                whereValue = ev.optString("where_value"),
                note = ev.optString("note"),
                creatorHandle = ev.optStringOrNull("creator_handle"),
                cancelled = ev.optBoolean("cancelled", false),
                isCreator = ev.optBoolean("is_creator", false),
                goingCount = ev.optInt("going_count"),
                goingHandles = (0 until gh.length()).map { gh.getString(it) },
                going = ev.optBoolean("going", false),
            )
        }
        EventsResult.Loaded(out)
    }

/** startsAt is only sent when given; the server requires it for scheduled events. */
suspend fun createEvent(
    islandId: String,
    creatorUserId: String,
    kind: String,
    startsAt: String?,
    whereKind: String,
    whereValue: String,
    note: String,
): EventActionResult {
    val body = mutableMapOf(
        "island_id" to islandId,
        "creator_user_id" to creatorUserId,
        "kind" to kind,
        "where_kind" to whereKind,
        "where_value" to whereValue,
        "note" to note,
    )
    // When startsAt is null, the key is left out of the body entirely instead of being sent as
    // null.
    if (startsAt != null) body["starts_at"] = startsAt
    return when (val r = eventsPost("/events/create", body)) {
        PostOutcome.Ok -> EventActionResult.Success
        is PostOutcome.Fail -> EventActionResult.Failure(r.reason)
        PostOutcome.Net -> EventActionResult.NetworkError
    }
}

suspend fun cancelEvent(eventId: String, userId: String): EventActionResult {
    // eventId is encoded because it is placed inside the path, not the query.
    val path = "/events/${URLEncoder.encode(eventId, "UTF-8")}/cancel"
    return when (val r = eventsPost(path, mapOf("user_id" to userId))) {
        PostOutcome.Ok -> EventActionResult.Success
        is PostOutcome.Fail -> EventActionResult.Failure(r.reason)
        PostOutcome.Net -> EventActionResult.NetworkError
    }
}

suspend fun toggleRsvp(eventId: String, userId: String): RsvpResult =
    withContext(Dispatchers.IO) {
        // This calls eventsPostRaw directly instead of eventsPost because it needs the going and
        // going_count fields from the reply body.
        val j = eventsPostRaw("/events/rsvp", mapOf("event_id" to eventId, "user_id" to userId))
            ?: return@withContext RsvpResult.NetworkError
        // If those fields are absent, going defaults to false and goingCount to 0.
        if (j.optBoolean("ok", false)) {
            RsvpResult.Ok(
                going = j.optBoolean("going", false),
                goingCount = j.optInt("going_count", 0),
            )
        } else RsvpResult.Failure
    }

/**
 * Keys must match the server's reason text exactly. Any other reason is shown inside a generic
 * message with the raw text in brackets.
 */
fun friendlyEventReason(reason: String): String = when (reason) {
    "starts_at required for a scheduled event" -> "Pick a date and time."
    "where_value required" -> "Add a place or a meeting link."
    "not a member" -> "You need to be a member of this island."
    "only the founder can schedule events" -> "Only the founder can schedule events."
    else -> "Couldn't create that ($reason)."
}

/** Human label for an event's when — "Happening now" | "EEE d MMM, HH:mm". */
fun eventWhenText(event: IslandEvent): String {
    // NOW events ignore startsAt, even when it is set.
    if (event.kind == "NOW") return "Happening now"
    val startsAt = event.startsAt ?: return "Scheduled"
    return try {
        // An offset timestamp is formatted in its own offset, with no conversion to the device's
        // zone.
        val dateTime = OffsetDateTime.parse(startsAt)
        dateTime.format(
            DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.UK)
        )
    } catch (e: Exception) {
        try {
            // Second attempt, for timestamps that carry no offset.
            val local = LocalDateTime.parse(startsAt)
            local.format(
                DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.UK)
            )
        } catch (e2: Exception) {
            // If neither parse succeeds, the raw string is shown unchanged.
            startsAt
        }
    }
}

private suspend fun eventsPost(path: String, body: Map<String, String>): PostOutcome =
    withContext(Dispatchers.IO) {
        val j = eventsPostRaw(path, body) ?: return@withContext PostOutcome.Net
        when {
            j.optBoolean("ok", false) -> PostOutcome.Ok
            // Any ok value other than true falls here, as long as the key exists.
            j.has("ok") -> PostOutcome.Fail(j.optString("reason", "unknown"))
            else -> PostOutcome.Net
        }
    }

/** POST raw JSON, returning the decoded body (success or error) or null on transport failure. */
private fun eventsPostRaw(path: String, body: Map<String, String>): JSONObject? {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        val payload = JSONObject()
        // Every value is put as a JSON string.
        for ((k, v) in body) payload.put(k, v)
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        // Non-2xx bodies are still decoded, so the server's ok and reason reach callers. A null
        // error stream becomes "", and JSONObject("") throws, which makes the result null.
        val raw = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        JSONObject(raw)
    } catch (e: Exception) {
        null
    } finally {
        // Runs after success and after failure alike, so the connection is released on every path.
        conn?.disconnect()
    }
}

private fun eventsGet(urlStr: String): JSONObject? {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
        }
        // Same stream choice as in eventsPostRaw: an empty or non-JSON body throws and yields
        // null.
        val raw = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        JSONObject(raw)
    } catch (e: Exception) {
        null
    } finally {
        conn?.disconnect()
    }
}

/**
 * A missing key or a JSON null gives Kotlin null, so such a value never goes through optString.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
