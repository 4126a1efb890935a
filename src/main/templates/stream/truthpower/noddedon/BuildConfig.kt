package stream.truthpower.noddedon

/** Build-time settings, filled in from the pom's properties as Gradle's BuildConfig fields are. */
object BuildConfig {
    /** The backend's base URL; blank means no backend. */
    const val AUTH_BACKEND_URL = "${noddedon.backendUrl}"
}

/** The test phase that Welcome's banner names; blank for none. */
const val TESTING_PHASE = "${noddedon.testingPhase}"
