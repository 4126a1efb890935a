package stream.truthpower.noddedon

/** What the handle lookup turned up for this device. */
internal sealed interface HandleLookup {
    data class Found(val handle: String) : HandleLookup
    /**
     * Kept apart from NetworkError: no handle differs from a failed lookup.
     */
    data object None : HandleLookup
    data object NetworkError : HandleLookup
}
