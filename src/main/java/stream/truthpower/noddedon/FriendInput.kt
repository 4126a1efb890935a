package stream.truthpower.noddedon

/**
 * Who authored a note and its text; the author's id and handle may be absent.
 */
data class FriendInput(
    val authorUserId: String?,
    val authorHandle: String?,
    val body: String,
)
