/*
 * Shows the signed-in user's islands from loadMyIslands as tappable cards, then the islands they
 * wait in with their nod progress. A retry counter keys a LaunchedEffect, so each Retry press
 * relaunches the load. The found-island and back buttons stay visible in every state. Navigation
 * is left to the caller's callbacks.
 */
package stream.truthpower.noddedon

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The user's islands (with role and status), the islands they are waiting to be
 * nodded into, and a button to found a new one.
 */
@Composable
fun IslandsListScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onOpenIsland: (id: String) -> Unit = {},
    onFoundIsland: () -> Unit = {},
) {
    val context = LocalContext.current
    // Read once when the screen enters composition; Retry does not re-read the stored id.
    val userId = remember { MembershipStore.loadUserId(context) }
    // Key of the LaunchedEffect below: each increment cancels the running load and starts a new
    // one.
    var retryKey by remember { mutableStateOf(0) }
    // Starts true so the spinner shows before the first load has run.
    var loading by remember { mutableStateOf(true) }
    var result by remember { mutableStateOf<MyIslandsResult?>(null) }

    LaunchedEffect(retryKey) {
        loading = true
        // Nobody signed in has no islands.
        result = if (userId == null) MyIslandsResult.Loaded(emptyList(), emptyList()) else loadMyIslands(userId)
        loading = false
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
            "Islands",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(20.dp))

        // Copies the delegated state into a local so the is-checks below can smart-cast it.
        val r = result
        when {
            // Loading is checked first, so during a retry the previous error result is hidden
            // behind the spinner.
            loading || r == null -> CircularProgressIndicator()

            r is MyIslandsResult.Loaded -> {
                SectionTitle("My islands")
                Spacer(Modifier.height(8.dp))
                // The empty-state line does not end the branch; waiting islands are still listed
                // below it.
                if (r.member.isEmpty()) {
                    Text(
                        "You're not in any island yet.",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                for (island in r.member) {
                    // Only the island id is handed on; the caller decides what opening an island
                    // means.
                    Card(modifier = Modifier.fillMaxWidth().clickable { onOpenIsland(island.id) }) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(island.name, style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(2.dp))
                            // An unknown type name is shown raw by groupTypeLabel.
                            Text(groupTypeLabel(island.type), style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text("Your role: ${island.role}", style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // No line for "active"; other statuses get one, e.g. "on_hold" becomes
                            // "On hold".
                            statusText(island.status)?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }

                // The whole section, title included, appears only when the user waits in at least
                // one island.
                if (r.pending.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    SectionTitle("Waiting to be nodded in")
                    Spacer(Modifier.height(8.dp))
                    for (p in r.pending) {
                        // Waiting cards have no click handler, unlike member cards.
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(p.name, style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(2.dp))
                                // Progress as counts, e.g. nods 1 and required 3 show "1/3 nods".
                                Text("${p.nods}/${p.required} nods", style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }

            else -> {
                // Any non-Loaded result, including NetworkError, shows this message.
                Text(
                    "Couldn't load your islands — please try again.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // Bumping the key restarts the effect, which sets loading back to true.
                Button(onClick = { retryKey++ }) { Text("Retry") }
            }
        }

        Spacer(Modifier.height(24.dp))
        // Shown below the content in every state, including while loading or after an error.
        Button(onClick = onFoundIsland, modifier = Modifier.fillMaxWidth()) { Text("Found an island") }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onBack) { Text("Back") }
        Spacer(Modifier.height(16.dp))
    }
}

/** null for an active island; otherwise a readable status line. */
private fun statusText(status: String): String? = when (status) {
    "active" -> null
    "pending_approval" -> "Waiting for approval"
    else -> status.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
