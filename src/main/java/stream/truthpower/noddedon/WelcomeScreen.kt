/*
 * Draws the entry screen as one centered, padded column and hands the button tap straight to the
 * caller's onClick. A test-phase banner appears above the logo only when a phase string is given.
 */
package stream.truthpower.noddedon

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import stream.truthpower.noddedon.ui.theme.NoddedOnTheme

/**
 * The app's first screen: the NoddedOn logo, the two-tone wordmark,
 * the members-only tagline, and the sole entry action.
 */
@Composable
fun WelcomeScreen(modifier: Modifier = Modifier, testPhase: String? = null, onClick: () -> Unit = {}) {
    // padding comes after fillMaxSize, so the 24dp inset sits inside the full screen and content
    // centres within what remains.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // With a null testPhase, both the banner and its 24dp spacer are skipped, so the logo is
        // not pushed down by an empty gap.
        testPhase?.let {
            TestPhaseBanner(it)
            Spacer(Modifier.height(24.dp))
        }
        // Only the height is fixed at 140dp; ContentScale.Fit scales the drawable to fit without
        // cropping or distorting it.
        Image(
            painter = painterResource(R.drawable.noddedon_logo),
            contentDescription = "NoddedOn logo",
            modifier = Modifier.height(140.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(24.dp))
        // Both colour spans sit in one Text, so "Nodded" in onSurface and "On" in primary share a
        // line and baseline as one word.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) {
                    append("Nodded")
                }
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                    append("On")
                }
            },
            style = MaterialTheme.typography.displaySmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Members only social club",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = onClick,
        ) {
            Text("?")
        }
    }
}

/**
 * Uses all defaults: no banner and a no-op onClick.
 */
@Preview(showBackground = true)
@Composable
fun WelcomeScreenPreview() {
    NoddedOnTheme {
        WelcomeScreen()
    }
}
