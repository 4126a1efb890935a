/*
 * Keeps one voucher code and one user session (an id plus an optional email) in a private
 * preferences file, so the voucher and the session are saved and cleared separately.
 */
package stream.truthpower.noddedon

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the voucher code and the user session in private SharedPreferences.
 */
object MembershipStore {

    private const val PREFS = "noddedon_membership"
    private const val KEY_VOUCHER = "voucher_code"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_EMAIL = "user_email"

    fun saveVoucherCode(context: Context, code: String) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        prefs(context).edit().putString(KEY_VOUCHER, code).apply()
    }

    /**
     * Blank stored values come back as null, so callers get either a usable code or nothing.
     */
    fun loadVoucherCode(context: Context): String? =
        prefs(context).getString(KEY_VOUCHER, null)?.takeIf(String::isNotBlank)

    /**
     * Removes only the voucher, leaving any saved user session in place.
     */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_VOUCHER).apply()
    }

    /**
     * A null or blank email removes any previously stored email, so a stale address never outlives
     * a new session.
     */
    fun saveUserSession(context: Context, userId: String, email: String?) {
        prefs(context).edit()
            .putString(KEY_USER_ID, userId)
            .apply { if (!email.isNullOrBlank()) putString(KEY_USER_EMAIL, email) else remove(KEY_USER_EMAIL) }
            .apply()
    }

    fun loadUserId(context: Context): String? =
        prefs(context).getString(KEY_USER_ID, null)?.takeIf(String::isNotBlank)

    fun loadUserEmail(context: Context): String? =
        prefs(context).getString(KEY_USER_EMAIL, null)?.takeIf(String::isNotBlank)

    /**
     * Removes id and email together; the voucher stays.
     */
    fun clearUser(context: Context) {
        prefs(context).edit().remove(KEY_USER_ID).remove(KEY_USER_EMAIL).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
