/*
 * Outcomes of a purchase verification: a voucher code, a refusal with the server's reason, or no
 * usable reply.
 */
package stream.truthpower.noddedon

sealed interface GplayVerifyResult {
    data class Success(
        val code: String,
        val expiresAt: String?,
    ) : GplayVerifyResult

    data class Failure(
        val reason: String,
    ) : GplayVerifyResult

    data object NetworkError : GplayVerifyResult
}
