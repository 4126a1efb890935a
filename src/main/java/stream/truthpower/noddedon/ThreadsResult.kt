/*
 * Models a thread load outcome: loaded threads with message count and cap, or a network failure.
 */
package stream.truthpower.noddedon

sealed interface ThreadsResult {
    data class Loaded(
        val threads: List<MessageThread>,
        val messageCount: Int,
        val cap: Int,
    ) : ThreadsResult
    data object NetworkError : ThreadsResult
}
