/*
 * Holds one user's handle, bio and a list of friend inputs.
 */
package stream.truthpower.noddedon

data class Profile(
    val userId: String,
    val handle: String,
    val bio: String,
    val friendInputs: List<FriendInput>,
)
