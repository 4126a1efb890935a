/*
 * Result of listing islands: member and pending lists, or a network failure.
 */
package stream.truthpower.noddedon

sealed interface MyIslandsResult {
    data class Loaded(val member: List<IslandSummary>, val pending: List<PendingSummary>) : MyIslandsResult
    data object NetworkError : MyIslandsResult
}
