/*
 * The outcome of creating an island is the new island id with its status string, a failure reason
 * or a network error.
 */
package stream.truthpower.noddedon

sealed interface CreateIslandResult {
    data class Success(val islandId: String, val status: String) : CreateIslandResult
    data class Failure(val reason: String) : CreateIslandResult
    data object NetworkError : CreateIslandResult
}
