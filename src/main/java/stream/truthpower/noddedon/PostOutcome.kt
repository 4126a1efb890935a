package stream.truthpower.noddedon

/**
 * Private to this file; Net is kept separate from Fail, which carries a reason.
 */
private sealed interface PostOutcome {
    data object Ok : PostOutcome
    data class Fail(val reason: String) : PostOutcome
    data object Net : PostOutcome
}
