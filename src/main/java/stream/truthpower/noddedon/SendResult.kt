package stream.truthpower.noddedon

/** Outcome of a message action: send, delete, block, unblock or report. */
sealed interface SendResult {
    data object Success : SendResult
    data class Failure(val reason: String) : SendResult
    data object NetworkError : SendResult
}
