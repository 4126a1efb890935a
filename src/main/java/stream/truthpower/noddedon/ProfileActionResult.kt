package stream.truthpower.noddedon

/** Result of a write (set bio / write friend-input). */
sealed interface ProfileActionResult {
    data object Success : ProfileActionResult

    data object NetworkError : ProfileActionResult

    /** The API said no, with its reason key (e.g. "you can only write about someone you nodded in"). */
    data class Failure(val reason: String) : ProfileActionResult
}
