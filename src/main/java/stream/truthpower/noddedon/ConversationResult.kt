/*
 * The outcome of loading one conversation is the loaded conversation, a not-found result or a
 * network error.
 */
package stream.truthpower.noddedon

sealed interface ConversationResult {
    data class Loaded(val conversation: Conversation) : ConversationResult
    data object NotFound : ConversationResult
    data object NetworkError : ConversationResult
}
