/*
 * Shows one message thread for the signed-in user and lets them send, delete, block or unblock,
 * and report the other member. A LaunchedEffect keyed on retryKey loads the thread into result.
 * Send, delete, the block toggle and Retry each increment retryKey, which restarts the effect and
 * reloads the thread. The send box and the report dialog share two states: sending disables both
 * Send and Submit report while either request runs, and sendError holds whichever error came last.
 * submitReport and deleteMessageAndBumpRetry take the MutableState holders themselves so they can
 * write to them outside the composable.
 */
package stream.truthpower.noddedon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One conversation with another member, opened by their handle: the messages oldest first, a
 * send box, block/unblock and a report dialog. Every change reloads the thread via retryKey.
 */
@Composable
fun ThreadScreen(
    threadId: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once while this screen stays in composition. A null id means signed out; then
    // nothing loads and only Back is drawn.
    val userId = remember { MembershipStore.loadUserId(context) }
    // Used only for display: "@ann" and "ann" both give "ann", and the heading adds one "@" back.
    // Requests still use threadId as given.
    val handle = threadId.removePrefix("@")
    // Plain MutableState holders (not delegates), since the helpers below update them directly.
    val retryKey = remember { mutableStateOf(0) }
    val sending = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf("") }
    val reportReason = remember { mutableStateOf("") }
    val showReport = remember { mutableStateOf(false) }
    val reportDone = remember { mutableStateOf(false) }
    var body by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var result by remember { mutableStateOf<ConversationResult?>(null) }

    // Restarts whenever any key changes, so bumping retryKey during a load cancels that load and
    // starts a new one. With no user id it returns at once and leaves loading true.
    LaunchedEffect(userId, threadId, retryKey.value) {
        if (userId == null) return@LaunchedEffect
        loading = true
        // result is replaced only when the load returns, so a previously Loaded thread stays
        // visible until then (see the spinner branch below).
        result = loadConversation(userId, threadId)
        loading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Signed out: only Back is shown.
        if (userId != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                "@$handle",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(20.dp))

            val r = result
            // The spinner branch is checked before NotFound and else, so a retry after a failure
            // shows the spinner rather than the old error. Any result other than Loaded or
            // NotFound, null included, falls to else.
            when {
                // A reload keeps a loaded thread on screen; only the first load and retries spin.
                loading && r !is ConversationResult.Loaded -> CircularProgressIndicator()

                r is ConversationResult.Loaded -> {
                    val c = r.conversation
                    // Shown only when the thread is blocked and this user is not the one who
                    // blocked. When this user blocked, there is no banner and the Block button
                    // reads Unblock instead.
                    if (c.blocked && !c.iBlocked) {
                        Text(
                            "This member has blocked you.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // Sorted on the client: oldest createdAt first, with equal createdAt values
                    // ordered by id, so the order stays the same across reloads.
                    for (m in c.messages.sortedWith(compareBy<Message>({ it.createdAt }, { it.id }))) {
                        // Own messages sit at the end edge and others at the start edge; each card
                        // is 80% of the column width.
                        Card(
                            modifier = Modifier
                                .align(if (m.fromMe) Alignment.End else Alignment.Start)
                                .fillMaxWidth(0.8f),
                        ) {
                            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                                Text(m.body, style = MaterialTheme.typography.bodyMedium)
                                if (m.fromMe) {
                                    // Only own messages get Delete. The click launches in the
                                    // screen's coroutine scope, so leaving the screen cancels it.
                                    TextButton(onClick = {
                                        scope.launch { deleteMessageAndBumpRetry(userId, m, retryKey) }
                                    }) { Text("Delete") }
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }

                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = body,
                        onValueChange = { body = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Message") },
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            val text = body.trim()
                            sending.value = true
                            sendError.value = ""
                            scope.launch {
                                try {
                                    when (val s = sendMessage(userId, threadId, text)) {
                                        SendResult.Success -> {
                                            // The box is cleared only on success; on a failure the
                                            // typed text stays for another try.
                                            body = ""
                                            retryKey.value++
                                        }
                                        is SendResult.Failure -> {
                                            sendError.value = friendlyMessageReason(s.reason)
                                        }
                                        SendResult.NetworkError -> {
                                            sendError.value = "Couldn't reach the server — please try again."
                                        }
                                    }
                                } finally {
                                    // Placed in finally so the button comes back even when
                                    // sendMessage throws or the coroutine is cancelled.
                                    sending.value = false
                                }
                            }
                        },
                        enabled = !sending.value && body.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (sending.value) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Send")
                        }
                    }
                    if (sendError.value.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            sendError.value,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                        )
                    }

                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // c is the conversation from this render, so the click acts on the block
                        // state last loaded. The reload that follows refreshes iBlocked and with
                        // it the button label.
                        TextButton(onClick = {
                            scope.launch {
                                if (c.iBlocked) unblockUser(userId, threadId) else blockUser(userId, threadId)
                                retryKey.value++
                            }
                        }) { Text(if (c.iBlocked) "Unblock" else "Block") }
                        TextButton(onClick = {
                            // Drops any earlier send error so the dialog starts clean.
                            sendError.value = ""
                            showReport.value = true
                        }) { Text("Report") }
                    }
                    // Only a successful report sets this, and nothing in this screen sets it back
                    // to false, so the note stays while the screen is shown.
                    if (reportDone.value) {
                        Text(
                            "Report sent. Thank you.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }

                    if (showReport.value) {
                        // Tapping outside or Cancel closes the dialog but keeps the typed reason.
                        // The reason is cleared only after a successful report.
                        AlertDialog(
                            onDismissRequest = { showReport.value = false },
                            confirmButton = {
                                ThreadScreenReportButton(scope, threadId, userId, sending, sendError, reportReason, showReport, reportDone)
                            },
                            dismissButton = {
                                TextButton(onClick = { showReport.value = false }) { Text("Cancel") }
                            },
                            title = { Text("Report @$handle") },
                            text = {
                                Column {
                                    OutlinedTextField(
                                        value = reportReason.value,
                                        onValueChange = { reportReason.value = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("What happened?") },
                                    )
                                    // This is the same sendError as under the Send button, so a
                                    // report error also appears there behind the dialog.
                                    if (sendError.value.isNotEmpty()) {
                                        Spacer(Modifier.height(8.dp))
                                        Text(
                                            sendError.value,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.error,
                                        )
                                    }
                                }
                            },
                        )
                    }
                }

                // The only failure with its own message; every other non-Loaded result gets the
                // Retry branch.
                r == ConversationResult.NotFound -> {
                    Text(
                        "No member with that handle.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                else -> {
                    Text(
                        "Couldn't load this conversation.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry only bumps the key. The effect then sets loading, so this branch gives
                    // way to the spinner.
                    Button(onClick = { retryKey.value++ }) { Text("Retry") }
                }
            }
        }

        // Outside the userId check, so Back is drawn whether or not anyone is signed in.
        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onBack) { Text("Back") }
        Spacer(Modifier.height(16.dp))
    }
}

// Sends the report. On success the dialog closes and the reason is cleared; a failure is shown
// in sendError and the dialog stays open.
private fun submitReport(
    currentUserId: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    sendError: MutableState<String>,
    withHandle: String,
    reportReason: MutableState<String>,
    showReport: MutableState<Boolean>,
    reportDone: MutableState<Boolean>,
) {
    // A whitespace-only reason counts as empty: "  " shows the error, sends no request and leaves
    // sending untouched.
    val reason = reportReason.value.trim()
    if (reason.isEmpty()) {
        sendError.value = "Say what happened."
        return
    }
    sending.value = true
    sendError.value = ""
    scope.launch {
        try {
            // withHandle here is the screen's threadId, as ThreadScreenReportButton passes it.
            when (val r = reportMember(currentUserId, withHandle, reason)) {
                SendResult.Success -> {
                    // On success the note is shown, the dialog is closed and the reason is
                    // cleared, so reopening the dialog starts empty.
                    reportDone.value = true
                    showReport.value = false
                    reportReason.value = ""
                }
                is SendResult.Failure -> {
                    sendError.value = friendlyMessageReason(r.reason)
                }
                SendResult.NetworkError -> {
                    sendError.value = "Couldn't reach the server — please try again."
                }
            }
        } finally {
            // Reset in finally so both Send and Submit report re-enable after any outcome,
            // including an exception.
            sending.value = false
        }
    }
}

// Deletes this one message, then bumps retryKey so the thread reloads and the
// deleted message drops off the screen.
private suspend fun deleteMessageAndBumpRetry(
    uid: String,
    m: Message,
    retryKey: MutableState<Int>,
) {
    deleteMessage(uid, m.id)
    // The reload is bumped only after deleteMessage returns; if it throws, no reload happens.
    retryKey.value++
}

// Submit button of the report dialog; disabled while a send is in progress.
@Composable
private fun ThreadScreenReportButton(scope: CoroutineScope, withHandle: String, currentUserId: String, sending: MutableState<Boolean>, sendError: MutableState<String>, reportReason: MutableState<String>, showReport: MutableState<Boolean>, reportDone: MutableState<Boolean>) {
    // The click lambda is recreated only when scope or withHandle changes; other arguments stay as
    // captured when it was created.
    TextButton(
        onClick = remember(scope, withHandle) {
            {
                // Validation and the launch both happen inside submitReport; this lambda only
                // forwards the state holders.
                submitReport(currentUserId, scope, sending, sendError, withHandle, reportReason, showReport, reportDone)
            }
        },
        enabled = !sending.value,
    ) { Text("Submit report") }
}
