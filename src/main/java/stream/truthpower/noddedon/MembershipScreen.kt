/*
 * Builds a Compose screen that reports the account's membership state and offers actions that
 * depend on it. The saved voucher code and login identifier are read once from MembershipStore
 * when the screen enters composition, while the status comes from rememberMembershipStatus, which
 * is handed a retry counter. A single status value drives both the card's content, through a when
 * over its five cases, and which purchase buttons appear below it. Moving to other screens is left
 * to the caller's onBack, onSupport and onRedeem callbacks, while outside links open through
 * ACTION_VIEW intents. reasonText turns an Inactive reason string into a user-facing sentence.
 */
package stream.truthpower.noddedon

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import stream.truthpower.noddedon.ui.theme.NoddedOnTheme

/**
 * Status-only membership screen: checks the stored account's membership and shows it,
 * together with the saved voucher code and links to buy or redeem a voucher.
 */
@Composable
fun MembershipScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onSupport: () -> Unit = {},
    onRedeem: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember without keys reads storage only once per time the screen enters composition, so a
    // code saved while this screen stays visible is not shown until it is composed afresh.
    val voucherCode = remember { MembershipStore.loadVoucherCode(context) }
    // Prefers the stored email and falls back to the user id; when both are null, the "Logged in
    // as" line further down is left out.
    val loggedInAs = remember { MembershipStore.loadUserEmail(context) ?: MembershipStore.loadUserId(context) }
    // Retry only increments this counter, and the counter is the sole argument this screen passes
    // to rememberMembershipStatus.
    var retryKey by remember { mutableStateOf(0) }
    val status = rememberMembershipStatus(retryKey)
    // The active-status colour is picked per system theme so the "Active" label stays readable on
    // both light and dark backgrounds.
    val statusGreen = if (isSystemInDarkTheme()) Color(0xFF7CD992) else Color(0xFF2E7D32)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Image(
            painter = painterResource(id = R.drawable.noddedon_logo),
            contentDescription = "NoddedOn logo",
            modifier = Modifier.height(64.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Your Membership",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(24.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Binding the status to s lets the Inactive branch use its reason through a smart
                // cast.
                when (val s = status) {
                    MembershipStatus.Loading -> {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Checking membership…",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    is MembershipStatus.Active -> {
                        Text(
                            "Active",
                            style = MaterialTheme.typography.displaySmall,
                            color = statusGreen,
                        )
                    }
                    is MembershipStatus.Inactive -> {
                        Text(
                            if (s.reason == "expired") "Expired" else "Inactive",
                            style = MaterialTheme.typography.displaySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            reasonText(s.reason),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                    MembershipStatus.NotMember -> {
                        Text(
                            "Not a member",
                            style = MaterialTheme.typography.displaySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "You don't have an active membership yet. If you've bought a voucher, enter the code to activate.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Error is the only state with a Retry button, so a failed check can be
                    // repeated without leaving the screen.
                    MembershipStatus.Error -> {
                        Text(
                            "Couldn't check membership",
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Please check your connection and try again.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { retryKey++ }) { Text("Retry") }
                    }
                }
            }
        }

        // The safe cast gives null for every state except Active, and that one value decides both
        // the validity line and the prepay hint below.
        val active = status as? MembershipStatus.Active
        if (active != null) {
            Spacer(Modifier.height(16.dp))
            // With a validUntil value of, say, "next month", this reads "Your membership is valid
            // until next month"; a null validUntil falls back to the plain active sentence.
            Text(
                text = active.validUntil?.let { "Your membership is valid until $it" } ?: "Your membership is active.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
        }

        // Buy a voucher WHILE active = extend (each adds a month); redeem is also available
        // to not-a-member or inactive.
        if (active != null || status is MembershipStatus.NotMember || status is MembershipStatus.Inactive) {
            // Loading and Error fall outside the condition above, so the buy and redeem buttons
            // stay hidden until the status is known.
            Spacer(Modifier.height(16.dp))
            if (active != null) {
                Text(
                    text = "Prepay ahead — each voucher adds a month.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
            }
            // The store link is opened by whichever app handles ACTION_VIEW for that address,
            // using the composition's context.
            Button(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/store")),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Buy a voucher") }
            Spacer(Modifier.height(8.dp))
            // Redeeming is not handled here; the tap goes straight to the caller's onRedeem.
            OutlinedButton(onClick = onRedeem, modifier = Modifier.fillMaxWidth()) {
                Text("Redeem a voucher")
            }
        }

        Spacer(Modifier.height(24.dp))
        // The label, the monospace card and their spacing appear only when a voucher code was
        // found in storage, so the section disappears entirely otherwise.
        if (voucherCode != null) {
            Text("Voucher code", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = voucherCode,
                    style = MaterialTheme.typography.titleMedium,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                )
            }
            Spacer(Modifier.height(24.dp))
        }

        // Support and the community link are shown in every status, including Loading and Error.
        TextButton(onClick = onSupport) { Text("Support & help") }
        TextButton(onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://whatsapp.com/channel/CHANNEL_ID")),
            )
        }) { Text("Join the WhatsApp Community 🐔") }
        Spacer(Modifier.height(8.dp))

        // Shows whichever identifier was loaded above, email first.
        if (loggedInAs != null) {
            Text(
                "Logged in as $loggedInAs",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
        }

        // Leaving the screen only calls onBack, so any navigation back to presets belongs to the
        // caller.
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back to presets") }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The known reason strings each get their own sentence; any other value, including an empty
 * string, gets the generic "not currently active" message.
 */
private fun reasonText(reason: String): String = when (reason) {
    "expired" -> "Your membership has expired."
    "unpaid" -> "This membership is unpaid."
    "not found" -> "This voucher could not be found."
    "revoked" -> "This voucher has been revoked."
    else -> "This membership is not currently active."
}

@Preview(showBackground = true)
@Composable
fun MembershipScreenPreview() {
    // Wrapping the screen in NoddedOnTheme lets the preview pick up the app's colours and
    // typography, while the default no-op callbacks leave every button inert.
    NoddedOnTheme {
        MembershipScreen()
    }
}
