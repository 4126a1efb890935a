/*
 * Holds one island member's role, referrer and the list of nodders.
 */
package stream.truthpower.noddedon

data class IslandMember(
    val userId: String,
    val handle: String?,
    val role: String,
    val referrerUserId: String?,
    val referrerHandle: String?,
    val nodders: List<String>,
)
