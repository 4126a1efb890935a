package stream.truthpower.noddedon

/** A conversation with one user, with its block state and messages. */
data class Conversation(
    val handle: String?,
    val userId: String,
    val blocked: Boolean,
    val iBlocked: Boolean,
    val messages: List<Message>,
)
