/*
 * Nod action result: success reports admission and nods against the required count; otherwise a
 * failure reason or a network error.
 */
package stream.truthpower.noddedon

sealed interface NodActionResult {
    data class Success(val admitted: Boolean, val nods: Int, val required: Int) : NodActionResult
    data class Failure(val reason: String) : NodActionResult
    data object NetworkError : NodActionResult
}
