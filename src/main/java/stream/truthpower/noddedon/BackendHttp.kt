package stream.truthpower.noddedon

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** GET BASE_URL + pathAndQuery; the decoded body (success or error), or null on transport failure. */
internal fun backendGet(pathAndQuery: String): JSONObject? = backendCall(pathAndQuery, null)

/** POST a flat JSON body to BASE_URL + path; the decoded body, or null on transport failure. */
internal fun backendPost(path: String, body: Map<String, Any?>): JSONObject? = backendCall(path, JSONObject(body))

internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

/** The objects of the named array; empty when it is missing. */
internal fun JSONObject.objects(key: String): List<JSONObject> {
    val arr = optJSONArray(key) ?: JSONArray()
    return (0 until arr.length()).map { arr.getJSONObject(it) }
}

private fun backendCall(path: String, body: JSONObject?): JSONObject? {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // Non-2xx replies still carry the API's {ok, reason}.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
    } catch (e: Exception) {
        null
    } finally {
        conn?.disconnect()
    }
}
