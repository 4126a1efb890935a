/*
 * Outcome carrying either a handle, a failure reason, or a bare network error.
 */
package stream.truthpower.noddedon

sealed interface HandleResult {
    data class Success(val handle: String) : HandleResult
    data class Failure(val reason: String) : HandleResult
    data object NetworkError : HandleResult
}
