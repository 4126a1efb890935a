package stream.truthpower.noddedon

/** Outcome of claiming a voucher for an account. */
sealed interface ClaimResult {
    data object Success : ClaimResult
    data class Failure(val reason: String) : ClaimResult
    data object NetworkError : ClaimResult
}
