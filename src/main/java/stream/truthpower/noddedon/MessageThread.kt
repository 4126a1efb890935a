/*
 * Conversation summary: the other user's id and optional handle, a latest-message preview, and the
 * unread count.
 */
package stream.truthpower.noddedon

data class MessageThread(
    val handle: String?,
    val userId: String,
    val lastBody: String,
    val lastAt: String,
    val lastFromMe: Boolean,
    val unread: Int
)
