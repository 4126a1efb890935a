package stream.truthpower.noddedon

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
 * The inbox: one card per conversation, in the order the server returns them.
 * Tapping a card opens that thread by the other member's handle.
 */
@Composable
fun MessagesScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onOpenThread: (handle: String) -> Unit = {},
) {
    val context = LocalContext.current
    val userId = remember { MembershipStore.loadUserId(context) }
    var retryKey by remember { mutableStateOf(0) }
    // null while loading.
    var result by remember { mutableStateOf<ThreadsResult?>(null) }

    LaunchedEffect(userId, retryKey) {
        if (userId == null) return@LaunchedEffect
        result = null
        result = loadThreads(userId)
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
            "Messages",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(20.dp))

        // Signed out: nothing to load, only Back is offered.
        if (userId != null) {
            when (val r = result) {
                null -> CircularProgressIndicator()
                ThreadsResult.NetworkError -> {
                    Text(
                        "Couldn't load your messages.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { retryKey++ }) { Text("Retry") }
                }
                is ThreadsResult.Loaded -> {
                    Text(
                        "${r.messageCount}/${r.cap} messages",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                    if (r.threads.isEmpty()) {
                        Text(
                            "No messages yet.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    for (t in r.threads) {
                        ThreadRow(t, onOpenThread)
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onBack) { Text("Back") }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun ThreadRow(thread: MessageThread, onOpenThread: (handle: String) -> Unit) {
    // A thread without a handle can't be opened, so its card is not clickable.
    val click = thread.handle?.let { h -> Modifier.clickable { onOpenThread(h) } } ?: Modifier
    Card(modifier = Modifier.fillMaxWidth().then(click)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "@${thread.handle?.removePrefix("@") ?: "unknown"}",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    (if (thread.lastFromMe) "You: " else "") + thread.lastBody,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            if (thread.unread > 0) {
                Text(
                    "${thread.unread} new",
                    modifier = Modifier.padding(start = 12.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
