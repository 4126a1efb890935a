/*
 * Holds one contact's user id, its handle (which may be null) and a list of island strings.
 */
package stream.truthpower.noddedon

data class Contact(
    val userId: String,
    val handle: String?,
    val islands: List<String>,
)
