/*
 * Reads and writes profile data against BASE_URL using blocking HttpURLConnection calls, with each
 * public call moved onto the IO dispatcher. Reads go through getJson, which parses any response
 * body, whether 2xx or error, and returns null only when connecting, reading or parsing throws.
 * loadProfile turns that into NetworkError, NotFound or a Loaded profile. Writes go through
 * postProfile, which sends the map as a flat JSON object and maps the reply to Success, Failure or
 * NetworkError. friendlyProfileReason turns Failure reason keys into display text.
 */
package stream.truthpower.noddedon

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The profile page's HTTP calls over HttpURLConnection. */

/** GET /profiles/lookup?user_id=… */
suspend fun loadProfile(userId: String): ProfileResult = withContext(Dispatchers.IO) {
    // A null here only ever means a thrown exception; a parsed error-status body carries on to the
    // ok check.
    val json = getJson("$BASE_URL/profiles/lookup?user_id=${URLEncoder.encode(userId, "UTF-8")}")
        ?: return@withContext ProfileResult.NetworkError
    // A missing or false "ok" counts as NotFound even when the status was an error, for example a
    // 500 whose body is {"ok":false}.
    if (!json.optBoolean("ok", false)) return@withContext ProfileResult.NotFound
    // An absent friend_inputs array gives an empty list instead of failing the whole load.
    val inputsArr = json.optJSONArray("friend_inputs") ?: JSONArray()
    ProfileResult.Loaded(
        Profile(
            userId = json.optString("user_id"),
            handle = json.optString("handle"),
            bio = json.optString("bio"),
            friendInputs = (0 until inputsArr.length()).map { i ->
                val o = inputsArr.getJSONObject(i)
                // Author fields use optStringOrNull, so a JSON null becomes a Kotlin null instead
                // of the text "null".
                FriendInput(
                    authorUserId = o.optStringOrNull("author_user_id"),
                    authorHandle = o.optStringOrNull("author_handle"),
                    body = o.optString("body"),
                )
            },
        ),
    )
}

/** POST /profiles/bio. */
suspend fun saveBio(userId: String, bio: String): ProfileActionResult =
    postProfile("/profiles/bio", mapOf("user_id" to userId, "bio" to bio))

/** POST /profiles/friend-input. */
suspend fun saveFriendInput(authorUserId: String, subjectHandle: String, body: String): ProfileActionResult =
    postProfile(
        "/profiles/friend-input",
        mapOf(
            "author_user_id" to authorUserId,
            "subject_handle" to subjectHandle,
            "body" to body,
        ),
    )

/** Maps an API `reason` key into UI-safe copy. */
fun friendlyProfileReason(reason: String): String = when (reason) {
    "you can only write about someone you nodded in" ->
        "You can only write about someone you nodded in."
    "no such user", "no such handle" -> "That person couldn't be found."
    else -> "Couldn't save that ($reason)."
}

private suspend fun postProfile(path: String, body: Map<String, String>): ProfileActionResult =
    withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            // Every value is put as a JSON string, so callers pass all fields as text.
            val json = JSONObject().apply { body.forEach { (k, v) -> put(k, v) } }
            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }

            // 2xx and non-2xx bodies both carry the API's {ok, reason}; non-JSON failures
            // surface as transport errors.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null; the empty string then makes JSONObject throw, which the
            // catch turns into NetworkError.
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val obj = JSONObject(raw)
            // {"ok":true} gives Success, {"ok":false,"reason":"no such handle"} gives Failure("no
            // such handle"), and {} gives NetworkError.
            when {
                obj.optBoolean("ok", false) -> ProfileActionResult.Success
                obj.has("ok") -> ProfileActionResult.Failure(obj.optString("reason", "unknown"))
                else -> ProfileActionResult.NetworkError
            }
        } catch (_: Exception) {
            // A bad URL, a timeout after 10 s, or a non-JSON body all end here.
            ProfileActionResult.NetworkError
        } finally {
            // Runs on both success and failure paths, so the connection is released either way.
            conn?.disconnect()
        }
    }

/** GET raw JSON body; null on transport failure. Non-2xx still parses (the API explains itself). */
private fun getJson(urlStr: String): JSONObject? {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
        }
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // An empty or non-JSON body throws inside the JSONObject constructor, so the caller sees
        // null.
        JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
    } catch (_: Exception) {
        null
    } finally {
        conn?.disconnect()
    }
}

// org.json's optString(key) returns the literal "null" for a JSON null; we want an absent value.
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
