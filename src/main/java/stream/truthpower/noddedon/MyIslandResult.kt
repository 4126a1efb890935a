/*
 * Result of loading one island: its details, no island, or a network failure.
 */
package stream.truthpower.noddedon

sealed interface MyIslandResult {
    data class Loaded(val island: IslandDetail) : MyIslandResult
    data object None : MyIslandResult
    data object NetworkError : MyIslandResult
}
