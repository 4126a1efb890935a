/*
 * Outcome of loading island events: the event list, or a network failure.
 */
package stream.truthpower.noddedon

internal sealed interface EventsResult {
    data class Loaded(val events: List<IslandEvent>) : EventsResult
    data object NetworkError : EventsResult
}
