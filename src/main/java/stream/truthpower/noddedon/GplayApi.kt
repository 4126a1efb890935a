/*
 * Sends a Google Play purchase to the voucher server for checking and turns the JSON reply into a
 * GplayVerifyResult; any thrown exception, and any reply without an ok field, becomes
 * NetworkError.
 */
package stream.truthpower.noddedon

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * POSTs userId + productId + purchaseToken to the server's /gplay/verify endpoint.
 * Runs on the IO dispatcher; must be called from a coroutine.
 */
suspend fun verifyGooglePurchase(
    userId: String,
    productId: String,
    purchaseToken: String,
): GplayVerifyResult = withContext(Dispatchers.IO) {
    val url = URL("$BASE_URL/vouchers/gplay/verify")
    var conn: HttpURLConnection? = null
    try {
        conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }

        val body = JSONObject().apply {
            put("user_id", userId)
            put("product_id", productId)
            put("purchase_token", purchaseToken)
        }.toString()

        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

        // Error statuses are still read, so a 4xx body such as {"ok":false,"reason":"x"} yields
        // Failure("x") rather than NetworkError.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // A missing body gives empty text, which the JSONObject constructor rejects by throwing,
        // ending in NetworkError.
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        val json = JSONObject(text)

        // ok true gives Success, with expiresAt null when expires_at is absent or JSON null; ok
        // present but not true gives Failure.
        if (json.optBoolean("ok", false)) {
            GplayVerifyResult.Success(
                code = json.optString("code"),
                expiresAt = if (json.isNull("expires_at")) null else json.optString("expires_at"),
            )
        } else if (json.has("ok")) {
            GplayVerifyResult.Failure(reason = json.optString("reason", "unknown"))
        } else {
            GplayVerifyResult.NetworkError
        }
    } catch (e: Exception) {
        GplayVerifyResult.NetworkError
    } finally {
        // Runs on every path, releasing the connection even after a failed write or parse.
        conn?.disconnect()
    }
}
