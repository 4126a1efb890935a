package stream.truthpower.noddedon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A signed-in account. */
data class AuthUser(val userId: String, val email: String, val handle: String)

/** The backend's accounts on BuildConfig.AUTH_BACKEND_URL: sign up, log in, and who this process signed in. */
object Auth {
    @Volatile
    private var current: AuthUser? = null

    /** POST /auth/register; Success carries the handle as the server stored it. */
    suspend fun register(email: String, password: String, handle: String): HandleResult =
        withContext(Dispatchers.IO) {
            val json = backendPost("/auth/register", mapOf("email" to email, "password" to password, "handle" to handle))
            when {
                json == null -> HandleResult.NetworkError
                json.optBoolean("ok", false) -> HandleResult.Success(json.optString("handle"))
                json.has("ok") -> HandleResult.Failure(json.optString("reason", "unknown"))
                else -> HandleResult.NetworkError
            }
        }

    /** POST /auth/login; after a Success, [me] is this account. */
    suspend fun login(email: String, password: String): HandleResult = withContext(Dispatchers.IO) {
        val json = backendPost("/auth/login", mapOf("email" to email, "password" to password))
        when {
            json == null -> HandleResult.NetworkError
            json.optBoolean("ok", false) -> {
                current = AuthUser(json.optString("user_id"), json.optString("email"), json.optString("handle"))
                HandleResult.Success(json.optString("handle"))
            }
            json.has("ok") -> HandleResult.Failure(json.optString("reason", "unknown"))
            else -> HandleResult.NetworkError
        }
    }

    /** The account this process logged in, or null. */
    fun me(): AuthUser? = current
}

/** Maps an accounts `reason` to UI copy. */
fun friendlyAuthReason(reason: String): String = when (reason) {
    "email required" -> "Enter your email."
    "password too short" -> "Use a password of at least 6 characters."
    "invalid handle" -> "A handle is 3 to 20 letters, digits or _."
    "email taken" -> "That email already has an account."
    "handle taken" -> "That @handle is taken."
    "wrong email or password" -> "Wrong email or password."
    else -> "Couldn't do that ($reason)."
}
