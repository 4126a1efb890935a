/*
 * Starts the app by choosing the first navigation route from the backend setting and sign-in
 * state, then shows the nav graph inside the app theme.
 */
package stream.truthpower.noddedon

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import stream.truthpower.noddedon.ui.theme.NoddedOnTheme

class MainActivity : ComponentActivity() {
    /**
     * Companion state outlives activity instances, so a pending route survives the activity being
     * recreated.
     */
    companion object {
        /** A route to open once the graph shows, such as "thread:<handle>"; MainActivityContent clears it. */
        val pendingOpenRoute = mutableStateOf<String?>(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // A blank backend URL yields null; otherwise a non-null Auth.me() means "home", else
            // "login".
            val startDestination = if (BuildConfig.AUTH_BACKEND_URL.isBlank()) {
                null
            } else if (Auth.me() != null) {
                "home"
            } else {
                "login"
            }
            NoddedOnTheme {
                // takeIf turns a blank TESTING_PHASE into null.
                NoddedOnNavHost(startDestination = startDestination, testPhase = TESTING_PHASE.takeIf { it.isNotBlank() })
            }
        }
    }
}
