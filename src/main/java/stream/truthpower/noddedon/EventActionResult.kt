package stream.truthpower.noddedon

/**
 * Result of an event action that carries no payload back, just
 * success, a failure reason or a network error.
 */
sealed interface EventActionResult {
    data object Success : EventActionResult
    /**
     * Adding a case breaks every exhaustive when over this interface.
     */
    data class Failure(val reason: String) : EventActionResult
    data object NetworkError : EventActionResult
}
