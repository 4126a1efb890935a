/*
 * Looks up one user's membership on an IO dispatcher and maps the JSON reply to MembershipResult,
 * so callers never see an exception.
 */
package stream.truthpower.noddedon

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GETs /vouchers/membership?user_id=<user id> and reads active / paid_through.
 * NetworkError on connection/timeout/malformed response/ok:false.
 */
suspend fun getMembership(userId: String): MembershipResult =
    withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val encoded = URLEncoder.encode(userId, "UTF-8")
            conn = (URL("$BASE_URL/vouchers/membership?user_id=$encoded").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
            }
            // Non-2xx replies are still parsed from the error stream; a null stream yields an
            // empty body, which JSONObject rejects into the catch.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) return@withContext MembershipResult.NetworkError
            // isNull is true for a missing key or JSON null, both becoming Kotlin null.
            val paidThrough = if (json.isNull("paid_through")) null else json.optString("paid_through")
            MembershipResult.Ok(active = json.optBoolean("active", false), paidThrough = paidThrough)
        } catch (_: Exception) {
            MembershipResult.NetworkError
        } finally {
            // Runs on every exit, including the early return above.
            conn?.disconnect()
        }
    }
