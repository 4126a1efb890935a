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
 * Everyone who shares an island with the user; tapping one opens their profile.
 */
@Composable
fun MembersScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onOpenProfile: (userId: String) -> Unit = {},
) {
    val context = LocalContext.current
    val userId = remember { MembershipStore.loadUserId(context) }
    var retryKey by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var result by remember { mutableStateOf<ContactsResult?>(null) }

    LaunchedEffect(retryKey) {
        loading = true
        // Nobody signed in shares an island with anyone.
        result = if (userId == null) ContactsResult.Loaded(emptyList()) else loadContacts(userId)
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
            "Members",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(20.dp))

        val r = result
        when {
            loading || r == null -> CircularProgressIndicator()

            r is ContactsResult.Loaded -> {
                if (r.contacts.isEmpty()) {
                    Text(
                        "No members yet — join an island to meet people.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                for (contact in r.contacts) {
                    Card(modifier = Modifier.fillMaxWidth().clickable { onOpenProfile(contact.userId) }) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("@${contact.handle ?: "unknown"}", style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                            if (contact.islands.isNotEmpty()) {
                                Spacer(Modifier.height(2.dp))
                                Text(contact.islands.joinToString(", "), style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }

            else -> {
                Text(
                    "Couldn't load members — please try again.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Button(onClick = { retryKey++ }) { Text("Retry") }
            }
        }

        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onBack) { Text("Back") }
        Spacer(Modifier.height(16.dp))
    }
}
