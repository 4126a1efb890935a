/*
 * Outcome of loading island detail: loaded data, not found, or network error.
 */
package stream.truthpower.noddedon

sealed interface IslandDetailResult {
    data class Loaded(val island: IslandDetail) : IslandDetailResult
    data object NotFound : IslandDetailResult
    data object NetworkError : IslandDetailResult
}
