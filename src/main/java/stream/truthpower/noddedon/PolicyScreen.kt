/*
 * Renders a fixed, scrollable policy page explaining how islands govern themselves and when the
 * platform steps in on complaints. PolicyScreen lays out a logo, a centred title and several
 * blocks of text in one Column. Most blocks go through Section, which calls Heading and then adds
 * the body and a trailing gap, so spacing stays the same from block to block. The "Possible
 * Outcomes" block is built by hand because it has two paragraphs in different weights. No state is
 * held beyond the scroll position.
 */
package stream.truthpower.noddedon

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import stream.truthpower.noddedon.ui.theme.NoddedOnTheme

/**
 * The caller's modifier is applied before the screen's own modifiers, so anything the caller sets
 * is laid out outside the fill, scroll and padding.
 */
@Composable
fun PolicyScreen(modifier: Modifier = Modifier) {
    // Padding comes after verticalScroll, so the 24dp inset scrolls with the content while the
    // scrollable area still fills the whole screen.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        // The column aligns children to the start, so the logo needs its own align to centre. With
        // only its height fixed, Fit lets its width follow the image's aspect ratio.
        Image(
            painter = painterResource(id = R.drawable.noddedon_logo),
            contentDescription = "NoddedOn logo",
            modifier = Modifier.align(Alignment.CenterHorizontally).height(56.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "Platform Trust & Complaints",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth().align(Alignment.CenterHorizontally),
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(24.dp))

        Section(
            title = "Island Independence",
            body = "Every island governs itself. The founder and administrators decide membership, rules, activities, culture, and invitations. NoddedOn does not interfere with normal disagreements or personality clashes.",
        )

        Section(
            title = "Platform Complaints",
            body = "Members may submit a complaint to the platform where there is evidence of: fraud, impersonation, bullying or harassment, deliberate deception, threats or intimidation, or repeated serious breaches of platform trust.\n\nThe platform owner will review the complaint. Where appropriate, further information may be requested from those involved before a decision is made.",
        )

        // This block uses Heading alone, so it repeats Section's look by hand: a 12dp gap between
        // its two paragraphs, then a 24dp closing gap like Section's.
        Heading("Possible Outcomes")
        Text(
            text = "Following review, the platform may: take no action, issue a warning, remove an individual member, suspend an island, or permanently remove an island where serious or organised misconduct has occurred.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Removal or suspension for cause results in immediate loss of membership with no refund for the remainder of the paid period.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(24.dp))

        Section(
            title = "Principle",
            body = "NoddedOn exists to protect trust. Communities govern themselves. The platform intervenes only when the trust model of the platform itself is being threatened.",
        )
        // Added to the last Section's own 24dp gap, this leaves 40dp below the final text.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * A section is laid out as title, 8dp gap from Heading, body text, then 24dp before the next
 * block.
 */
@Composable
private fun Section(title: String, body: String) {
    Heading(title)
    Text(text = body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    Spacer(modifier = Modifier.height(24.dp))
}

/**
 * Headings share the primary colour with the screen title but use a smaller titleLarge style.
 */
@Composable
private fun Heading(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(modifier = Modifier.height(8.dp))
}

/**
 * Shows the screen with system UI inside the app theme, so MaterialTheme colours and type resolve
 * as they do at runtime.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun PolicyScreenPreview() {
    NoddedOnTheme {
        PolicyScreen()
    }
}
