package stream.truthpower.noddedon

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Voucher validation — calls GET /vouchers/validate on the backend using a
// hand-rolled HttpURLConnection request.

// Base URL of the backend, set at build time.
const val BASE_URL = BuildConfig.AUTH_BACKEND_URL

// Strict local format check for a complete NODD-XXXX-XXXX-XXXX code.
private val VOUCHER_REGEX = Regex("NODD-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}")

/**
 * Validates a voucher code against the backend via GET /vouchers/validate?code=…
 *
 * Returns [VoucherResult.Valid] with the optional `expires_at` value when the
 * response says `"valid": true`, [VoucherResult.Invalid] with the server's
 * `reason` when it says `"valid": false`, and [VoucherResult.NetworkError] on a
 * network/parse failure or a response without a `valid` field.
 */
suspend fun validateVoucher(code: String): VoucherResult = withContext(Dispatchers.IO) {
    // Encoding keeps '&', '+', '#' or spaces in the code from changing the query string.
    val encoded = URLEncoder.encode(code, "UTF-8")
    var connection: HttpURLConnection? = null
    try {
        connection = URL("$BASE_URL/vouchers/validate?code=$encoded").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000

        // Reading responseCode sends the request; a 10 s connect or read timeout throws and ends
        // as NetworkError.
        val status = connection.responseCode
        // Non-2xx responses are read from the error stream.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // errorStream may be null, giving an empty body; JSONObject("") then throws, so the result
        // is NetworkError.
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        val json = JSONObject(body)

        // A missing key reads as false here, and has() below then sends it to NetworkError rather
        // than Invalid.
        if (json.optBoolean("valid", false)) {
            VoucherResult.Valid(expiresAt = json.optStringOrNull("expires_at"))
        } else if (json.has("valid")) {
            VoucherResult.Invalid(reason = json.optString("reason", "unknown"))
        } else {
            VoucherResult.NetworkError
        }
    } catch (e: Exception) {
        VoucherResult.NetworkError
    } finally {
        connection?.disconnect()
    }
}

/** optString that maps JSON null to null rather than the string "null". */
private fun JSONObject.optStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return optString(key)
}

/**
 * Normalises raw user input into the NODD-XXXX-XXXX-XXXX code shape:
 * uppercase, only letters and digits kept, at most 16 characters, split into
 * dash-separated groups of four.
 */
fun formatVoucherInput(raw: String): String {
    // Locale.US avoids locale-specific case mapping; isLetterOrDigit still keeps non-ASCII
    // letters, which VOUCHER_REGEX later rejects.
    val clean = raw.uppercase(Locale.US).filter { it.isLetterOrDigit() }
    // Take at most: NODD (4) + 4 + 4 + 4 = 16 chars.
    val trimmed = clean.take(16)
    // Re-chunk into groups of four; a trailing partial group is kept as is.
    return trimmed.chunked(4).joinToString("-")
}

/** True when the code is a complete NODD-XXXX-XXXX-XXXX voucher code. */
fun isVoucherCodeComplete(code: String): Boolean = VOUCHER_REGEX.matches(code)

/**
 * Returns true once the cleaned input is long enough to have formed the NODD
 * prefix and yet does NOT start with it. Short inputs (e.g. "NO") are allowed
 * while they could still grow into the prefix; once the first four characters
 * are present they must be exactly "NODD".
 */
fun voucherPrefixLooksWrong(code: String): Boolean {
    // No uppercasing here, so "nodd" counts as wrong; pass already formatted input.
    val clean = code.filter { it.isLetterOrDigit() }
    if (clean.isEmpty()) return false
    // "NOD" gives false and "NX" gives true.
    return if (clean.length <= 4) {
        // Still forming the prefix — only wrong if it can never become NODD.
        !"NODD".startsWith(clean)
    } else {
        !clean.startsWith("NODD")
    }
}

/** Maps a server "reason" string to a user-facing explanation. */
fun voucherReasonText(reason: String): String = when (reason) {
    "expired" -> "This voucher has expired."
    "unpaid" -> "This voucher hasn't been paid for yet."
    "not found" -> "This voucher could not be found."
    "revoked" -> "This voucher has been revoked."
    else -> "This voucher isn't valid."
}

/**
 * Returns the names of the months, starting with next month, whose first day
 * falls before the paid-through date (at most 60). Empty when the date is
 * absent or unparseable.
 */
fun monthsCovered(paidThroughIso: String?): List<String> {
    if (paidThroughIso.isNullOrBlank()) return emptyList()
    return try {
        // Needs an offset or Z; a plain date-time throws and yields an empty list.
        val instant = Instant.parse(paidThroughIso)
        val endDate = LocalDate.ofInstant(instant, ZoneOffset.UTC)
        val formatter = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK)
        val months = mutableListOf<String>()
        // Start from the first day of next month
        var cursor = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1)
        // Only add months that start before the paid-through date; capped at 60.
        var safety = 0
        while (cursor.isBefore(endDate) && safety < 60) {
            months.add(cursor.format(formatter))
            cursor = cursor.plusMonths(1)
            safety++
        }
        months
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Formats an expiry ISO timestamp (or returns null if absent/unparseable)
 * as a readable date, e.g. "1 September 2026".
 */
fun formatExpiry(iso: String?): String? {
    if (iso.isNullOrBlank()) return null
    return try {
        val instant = Instant.parse(iso)
        // The date is taken in UTC, so it can differ by a day from the user's local date.
        instant.atZone(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK))
    } catch (e: Exception) {
        null
    }
}

/**
 * Claims the voucher for the account via POST /vouchers/claim. The first claim binds it to the
 * account and adds a month to its membership.
 */
suspend fun claimVoucher(code: String, userId: String): ClaimResult = withContext(Dispatchers.IO) {
    val json = backendPost("/vouchers/claim", mapOf("code" to code, "user_id" to userId))
    when {
        json == null -> ClaimResult.NetworkError
        json.optBoolean("ok", false) -> ClaimResult.Success
        json.has("ok") -> ClaimResult.Failure(json.optString("reason", "unknown"))
        else -> ClaimResult.NetworkError
    }
}
