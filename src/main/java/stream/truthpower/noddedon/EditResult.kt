/*
 * The outcome of an edit carries no payload and is success, a failure with its reason, or a
 * network error.
 */
package stream.truthpower.noddedon

sealed interface EditResult {
    data object Success : EditResult
    data class Failure(val reason: String) : EditResult
    data object NetworkError : EditResult
}
