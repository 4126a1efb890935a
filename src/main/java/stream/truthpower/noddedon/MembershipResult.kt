/*
 * Lookup outcome: reply fields when ok, else one NetworkError.
 */
package stream.truthpower.noddedon

sealed interface MembershipResult {
    data class Ok(val active: Boolean, val paidThrough: String?) : MembershipResult
    data object NetworkError : MembershipResult
}
