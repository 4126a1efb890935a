/*
 * Wraps a JSON-over-HTTP messaging backend: listing threads, opening a conversation, sending and
 * deleting messages, blocking, unblocking and reporting members. Each public suspend function
 * moves to Dispatchers.IO, builds a GET URL or a POST body, and passes it to getJson or postJson,
 * which return a parsed JSONObject or null. A null result becomes a NetworkError result, and
 * otherwise the "ok" flag chooses the result. The mutating calls share one mapping, and
 * friendlyMessageReason turns the server reason strings they carry into text for users.
 */
package stream.truthpower.noddedon

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user id is URL-encoded so characters such as & or spaces cannot break the query string. Any
 * reply whose "ok" is not true, including one with no "ok" key, ends as NetworkError, because this
 * call has no Failure case.
 */
suspend fun loadThreads(userId: String): ThreadsResult = withContext(Dispatchers.IO) {
    val json = getJson("$BASE_URL/messages/threads?user_id=${URLEncoder.encode(userId, "UTF-8")}")
        ?: return@withContext ThreadsResult.NetworkError
    if (!json.optBoolean("ok", false)) return@withContext ThreadsResult.NetworkError

    // A successful reply without a "threads" array gives Loaded with zero threads rather than an
    // error.
    val arr = json.optJSONArray("threads") ?: JSONArray()
    val list = (0 until arr.length()).map { i ->
        val t = arr.getJSONObject(i)
        MessageThread(
            t.optStringOrNull("handle"),
            t.optString("user_id"),
            t.optString("last_body"),
            t.optString("last_at"),
            t.optBoolean("last_from_me", false),
            t.optInt("unread", 0)
        )
    }
    // message_count defaults to the number of threads parsed and cap defaults to 30, so a reply
    // with three threads and neither key gives Loaded(list, 3, 30).
    ThreadsResult.Loaded(
        list,
        json.optInt("message_count", list.size),
        json.optInt("cap", 30)
    )
}

suspend fun deleteMessage(userId: String, messageId: Long): SendResult =
    withContext(Dispatchers.IO) {
        val json = postJson("/messages/delete", mapOf(
            "user_id" to userId,
            "message_id" to messageId.toString()
        )) ?: return@withContext SendResult.NetworkError
        when {
            json.optBoolean("ok", false) -> SendResult.Success
            // A reply of {"ok":false,"reason":"blocked"} gives Failure("blocked"), and
            // {"ok":false} gives Failure("unknown"). A JSON object with no "ok" key at all falls
            // through to NetworkError.
            json.has("ok") -> SendResult.Failure(json.optString("reason", "unknown"))
            else -> SendResult.NetworkError
        }
    }

suspend fun loadConversation(userId: String, withHandle: String): ConversationResult =
    withContext(Dispatchers.IO) {
        // The leading @ is stripped before encoding, so "@sam" and "sam" request the same thread.
        val json = getJson("$BASE_URL/messages/thread?user_id=${URLEncoder.encode(userId, "UTF-8")}" +
                "&with_handle=${URLEncoder.encode(withHandle.removePrefix("@"), "UTF-8")}")
            ?: return@withContext ConversationResult.NetworkError
        // Here a reply without ok true means NotFound, and only a transport or parse failure
        // yields NetworkError.
        if (!json.optBoolean("ok", false)) return@withContext ConversationResult.NotFound

        val arr = json.optJSONArray("messages") ?: JSONArray()
        val messages = (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            Message(
                m.optLong("id"),
                m.optBoolean("from_me", false),
                m.optString("body"),
                m.optString("created_at")
            )
        }
        // blocked and i_blocked are read as separate flags, and each defaults to false when
        // absent.
        ConversationResult.Loaded(
            Conversation(
                json.optStringOrNull("handle"),
                json.optString("user_id"),
                json.optBoolean("blocked", false),
                json.optBoolean("i_blocked", false),
                messages
            )
        )
    }

suspend fun sendMessage(senderUserId: String, recipientHandle: String, body: String): SendResult =
    withContext(Dispatchers.IO) {
        // The body is sent exactly as given, and this function neither trims it nor checks its
        // length.
        val json = postJson("/messages/send", mapOf(
            "sender_user_id" to senderUserId,
            "recipient_handle" to recipientHandle.removePrefix("@"),
            "body" to body
        )) ?: return@withContext SendResult.NetworkError
        when {
            json.optBoolean("ok", false) -> SendResult.Success
            json.has("ok") -> SendResult.Failure(json.optString("reason", "unknown"))
            else -> SendResult.NetworkError
        }
    }

suspend fun blockUser(userId: String, handle: String): SendResult =
    withContext(Dispatchers.IO) {
        val json = postJson("/messages/block", mapOf(
            "user_id" to userId,
            "handle" to handle.removePrefix("@")
        )) ?: return@withContext SendResult.NetworkError
        when {
            json.optBoolean("ok", false) -> SendResult.Success
            json.has("ok") -> SendResult.Failure(json.optString("reason", "unknown"))
            else -> SendResult.NetworkError
        }
    }

suspend fun unblockUser(userId: String, handle: String): SendResult =
    withContext(Dispatchers.IO) {
        val json = postJson("/messages/unblock", mapOf(
            "user_id" to userId,
            "handle" to handle.removePrefix("@")
        )) ?: return@withContext SendResult.NetworkError
        when {
            json.optBoolean("ok", false) -> SendResult.Success
            json.has("ok") -> SendResult.Failure(json.optString("reason", "unknown"))
            else -> SendResult.NetworkError
        }
    }

suspend fun reportMember(reporterUserId: String, handle: String, reason: String): SendResult =
    withContext(Dispatchers.IO) {
        // The context text is fixed, so every report made through this function carries the same
        // context.
        val json = postJson("/reports/create", mapOf(
            "reporter_user_id" to reporterUserId,
            "reported_handle" to handle.removePrefix("@"),
            "reason" to reason,
            "context" to "Reported from direct messages"
        )) ?: return@withContext SendResult.NetworkError
        when {
            json.optBoolean("ok", false) -> SendResult.Success
            json.has("ok") -> SendResult.Failure(json.optString("reason", "unknown"))
            else -> SendResult.NetworkError
        }
    }

/**
 * Only these exact reason strings get their own wording. Any other reason, "unknown" included, is
 * embedded in the fallback, giving for example "Couldn't send that (unknown)."
 */
fun friendlyMessageReason(reason: String): String = when (reason) {
    "no such handle" -> "No member with that handle."
    "no such user" -> "Your account couldn't be found."
    "blocked" -> "You can't message this person."
    "cannot message yourself" -> "You can't message yourself."
    "you can only message someone you share an island with" ->
        "You can only message members you share an island with."
    else -> "Couldn't send that ($reason)."
}

// Returns null on any failure, including an unreadable or empty response body.
private fun postJson(path: String, body: Map<String, String>): JSONObject? {
    var connection: HttpURLConnection? = null
    return try {
        connection = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // A connect or read that exceeds 10 seconds throws, and the catch turns that into
            // null.
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        val json = JSONObject()
        // Every value is put as a JSON string, so message_id is sent as "42" rather than the
        // number 42.
        body.forEach { (k, v) -> json.put(k, v) }
        connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        // For a non-2xx status the error stream is read, so a JSON error body with "ok" false and
        // a reason still reaches the caller. A missing error stream is handled like an empty body.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
    } catch (e: Exception) {
        null
    } finally {
        // The finally block runs on both success and exception, so the connection is always
        // released.
        connection?.disconnect()
    }
}

// Returns null on any failure, including an unreadable or empty response body.
private fun getJson(urlStr: String): JSONObject? {
    var connection: HttpURLConnection? = null
    return try {
        connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
        }
        // Same status split as in postJson, so an error reply from a GET can still be parsed.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
    } catch (e: Exception) {
        null
    } finally {
        connection?.disconnect()
    }
}

// Missing keys and JSON nulls both map to null.
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
