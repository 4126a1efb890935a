/*
 * One chat message, where fromMe marks whether the current user sent it.
 */
package stream.truthpower.noddedon

data class Message(
    val id: Long,
    val fromMe: Boolean,
    val body: String,
    val createdAt: String
)
