/*
 * Closed set of membership states: loading, no membership, active with an optional expiry,
 * inactive with a reason, or error.
 */
package stream.truthpower.noddedon

sealed interface MembershipStatus {
    data object Loading : MembershipStatus
    data object NotMember : MembershipStatus
    data class Active(val validUntil: String?) : MembershipStatus
    data class Inactive(val reason: String) : MembershipStatus
    data object Error : MembershipStatus
}
