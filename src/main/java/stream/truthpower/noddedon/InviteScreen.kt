/*
 * Shows the join QR image, the user's handle, and the people they nodded on with each one's status
 * and any reward code. Two separate LaunchedEffects feed it: one looks up the handle once per user
 * id, the other loads the invites and runs again whenever retryKey is bumped, so Retry refetches
 * only the invites. Without a stored user id neither call is made: the handle becomes None and the
 * invites an empty list.
 */
package stream.truthpower.noddedon

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The join QR code, the user's own handle (what a member types to nod them on), and the people
 * this user has nodded on with their status and any reward code.
 */
@Composable
fun InviteScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    // Read once for the life of this screen.
    val userId = remember { MembershipStore.loadUserId(context) }
    // Bumped by Retry; only its changes matter, and each one restarts the invites effect.
    var retryKey by remember { mutableStateOf(0) }

    // null while the lookup is running.
    var handle by remember { mutableStateOf<HandleLookup?>(null) }
    // Kept apart from invites, because a null list already means the last load failed.
    var invitesLoading by remember { mutableStateOf(true) }
    // null after a network error.
    var invites by remember { mutableStateOf<List<InviteRow>?>(null) }

    // Keyed only on the user id, so the handle is looked up once and Retry does not repeat it.
    LaunchedEffect(userId) {
        handle = if (userId != null) lookupHandle(userId) else HandleLookup.None
    }
    // Retry only refetches the invites.
    LaunchedEffect(userId, retryKey) {
        // Set true on each run, so during a retry the spinner replaces the error text and Retry
        // button.
        invitesLoading = true
        // loadInvites gives null on a network error, which shows the Retry branch.
        invites = if (userId != null) loadInvites(userId) else emptyList()
        invitesLoading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Invite",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(24.dp))
        // The same bundled drawable for every user.
        Image(
            painter = painterResource(id = R.drawable.join_qr),
            contentDescription = "Join QR code",
            modifier = Modifier.size(200.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(16.dp))

        // The handle shows a small spinner until the lookup finishes, then one of its three
        // outcomes.
        when (val h = handle) {
            null -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            is HandleLookup.Found -> Text(
                "Your handle: @${h.handle}",
                style = MaterialTheme.typography.titleMedium,
            )
            HandleLookup.None -> Text(
                "You have no handle yet.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            HandleLookup.NetworkError -> Text(
                "Couldn't load your handle.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "Your invites",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(12.dp))

        val rows = invites
        // Branches are tried in order: loading, a failed load (null), an empty list, then one card
        // per row.
        when {
            invitesLoading -> CircularProgressIndicator()

            rows == null -> {
                Text(
                    "Couldn't load your invites — please try again.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // Reruns only the invites effect.
                Button(onClick = { retryKey++ }) { Text("Retry") }
            }

            rows.isEmpty() -> Text(
                "No invites yet.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            else -> rows.forEach { row ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // The status is shown as the server sent it, without mapping.
                        Text(row.status, style = MaterialTheme.typography.bodyLarge)
                        // The reward line appears only when the row has a code, in a monospace
                        // font.
                        row.rewardCode?.let {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Reward code: $it",
                                style = MaterialTheme.typography.bodyMedium,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }

        Spacer(Modifier.height(24.dp))
        // Back is always enabled here; neither load blocks leaving the screen.
        TextButton(onClick = onBack) { Text("Back") }
        Spacer(Modifier.height(16.dp))
    }
}
