package stream.truthpower.noddedon

/** Outcome of validating a voucher code. */
sealed interface VoucherResult {
    /** Validation succeeded. [expiresAt] is the voucher's expiry (ISO string)
     *  as returned by the backend, or null if it is absent. */
    data class Valid(val expiresAt: String?) : VoucherResult

    /** Server explicitly rejected the voucher.
     *  [reason] is the server's `reason` string or the fallback "unknown". */
    data class Invalid(val reason: String) : VoucherResult

    /** A network failure, timeout, or unparseable/unexpected response — not a
     *  negative validity answer. */
    data object NetworkError : VoucherResult
}
