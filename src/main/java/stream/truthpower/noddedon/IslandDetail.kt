/*
 * Holds one island's identity, type, status, optional founder, threshold kind and value, member
 * and required-nod counts, plus its members and pending candidates.
 */
package stream.truthpower.noddedon

data class IslandDetail(
    val id: String,
    val name: String,
    val type: String,
    val status: String,
    val founderUserId: String?,
    val thresholdKind: String,
    val thresholdValue: Int,
    val memberCount: Int,
    val requiredNods: Int,
    val members: List<IslandMember>,
    val pending: List<PendingCandidate>,
)
