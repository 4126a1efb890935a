package stream.truthpower.noddedon

/** Result of a profile lookup. */
sealed interface ProfileResult {
    data class Loaded(val profile: Profile) : ProfileResult

    data object NotFound : ProfileResult

    data object NetworkError : ProfileResult
}
