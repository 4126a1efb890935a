package stream.truthpower.noddedon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app's shell. A null [startDestination] means no backend is set: only Welcome shows, with the
 * [testPhase] banner. Any other hosts the navigation graph [MainActivityContent].
 */
@Composable
fun NoddedOnNavHost(startDestination: String?, testPhase: String? = null) {
    Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
        if (startDestination == null) {
            WelcomeScreen(Modifier.padding(innerPadding), testPhase)
        } else {
            MainActivityContent(innerPadding)
        }
    }
}

/** Welcome's banner naming the current test phase. */
@Composable
fun TestPhaseBanner(text: String) {
    Text(
        text,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.tertiaryContainer, RoundedCornerShape(50))
            .padding(horizontal = 16.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onTertiaryContainer,
        style = MaterialTheme.typography.labelLarge,
    )
}
