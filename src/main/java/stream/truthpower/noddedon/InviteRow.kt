/*
 * Pairs an invite status string with a reward code that may be null.
 */
package stream.truthpower.noddedon

data class InviteRow(
    val status: String,
    val rewardCode: String?,
)
