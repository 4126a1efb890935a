/*
 * Shows one island loaded by id and lets a signed-in viewer nod newcomers on, while the founder
 * can also change the nod rule. IslandScreen owns all the shared state: the loaded result, a retry
 * counter, a busy flag and an outcome message. The child composables get that state as plain
 * values and report taps through callbacks. Each tap goes through runAction or runEditRule, which
 * set the busy flag, launch a request in the screen's coroutine scope, post a message and bump the
 * retry counter on success. Bumping the counter makes the LaunchedEffect load the island again, so
 * the roster always reflects the server after a change.
 */
package stream.truthpower.noddedon

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import stream.truthpower.noddedon.ui.theme.NoddedOnTheme

/**
 * The island detail screen.
 * Shows name, type, nod rule, member count, pending candidates with nod
 * progress, the members, a nod-on box for signed-in users, and for the
 * founder a "change nod rule" button → [EditRuleDialog].
 * After each successful nod or rule change the roster is refetched.
 */
@Composable
fun IslandScreen(
    islandId: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onOpenEvents: (islandId: String) -> Unit = {},
    onOpenProfile: (userId: String, youNoddedThem: Boolean) -> Unit = { _, _ -> },
) {
    // Used only to read the stored user id below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Remembered with no keys, so it is read once while this screen stays in composition. Null
    // means nobody is signed in, which hides the nod box and makes both action helpers return at
    // once.
    val userId = remember { MembershipStore.loadUserId(context) }
    // A counter whose only job is to be a LaunchedEffect key. Changing it from 0 to 1, whether
    // from Retry or after a successful action, reruns the load.
    var retryKey by remember { mutableStateOf(0) }

    // Starts true so the first frame shows the spinner rather than falling into the "couldn't be
    // found" branch while result is still null.
    var loading by remember { mutableStateOf(true) }
    var result by remember { mutableStateOf<IslandDetailResult?>(null) }

    // Busy flag shared by both actions. It is true from the tap until the request's coroutine
    // finishes, and it is passed down to disable every button so that a second request cannot
    // start.
    var working by remember { mutableStateOf(false) }
    // Outcome text of the last action, or null. It is cleared at the start of each action.
    var message by remember { mutableStateOf<String?>(null) }
    var showEditRule by remember { mutableStateOf(false) }

    // Restarts whenever islandId or retryKey changes, cancelling any load still running. Setting
    // loading back to true on a refetch swaps the roster for the spinner, so NodOnBox and any open
    // dialog leave composition and lose their local state.
    LaunchedEffect(islandId, retryKey) {
        loading = true
        result = loadIslandDetail(islandId)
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

        // Falls back to "Island" while loading and for any result that isn't Loaded.
        val titleName = (result as? IslandDetailResult.Loaded)?.island?.name ?: "Island"
        Text(
            titleName,
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))

        // Branch order matters: loading is tested first, so an old result is hidden during a
        // refetch. The else branch covers every result that is neither Loaded nor NetworkError.
        when {
            loading -> CircularProgressIndicator()

            result is IslandDetailResult.Loaded -> {
                // A delegated var can't be smart-cast, so the cast is written out even though the
                // condition above already checked the type.
                val island = (result as IslandDetailResult.Loaded).island
                // The null check keeps a missing founder id from matching a null userId, which
                // would otherwise treat a signed-out viewer as the founder.
                val isFounder = island.founderUserId != null && island.founderUserId == userId

                // The dialog can only open inside the Loaded branch, so it is always seeded from
                // real island values.
                if (showEditRule) {
                    // onSave closes the dialog before the request starts. State is handed to
                    // runEditRule as getter and setter lambdas so the coroutine can write screen
                    // state later. retryKey is passed as a getter so the increment uses its value
                    // when the request finishes, not the value at tap time.
                    EditRuleDialog(
                        currentKind = island.thresholdKind,
                        currentValue = island.thresholdValue,
                        onDismiss = { showEditRule = false },
                        onSave = { kind, value ->
                            showEditRule = false
                            runEditRule(userId, scope, working, { m -> message = m }, { w -> working = w }, islandId, { retryKey }, { r -> retryKey = r }, kind, value)
                        },
                    )
                }

                // Navigation only: this passes the island id from the loaded data to the caller.
                Button(onClick = { onOpenEvents(island.id) }, modifier = Modifier.fillMaxWidth()) { Text("Events") }

                Spacer(Modifier.height(16.dp))

                // canNod depends only on being signed in; membership is not checked on this
                // screen.
                IslandRoster(
                    island = island,
                    canNod = userId != null,
                    isFounder = isFounder,
                    working = working,
                    message = message,
                    onNodOn = { handle ->
                        runAction(userId, scope, working, { m -> message = m }, { w -> working = w }, { retryKey }, { r -> retryKey = r }) {
                            nodOnHandle(
                                islandId,
                                userId,
                                handle,
                            )
                        }
                    },
                    onPendingNod = { handle ->
                        runAction(userId, scope, working, { m -> message = m }, { w -> working = w }, { retryKey }, { r -> retryKey = r }) {
                            nodPending(
                                islandId,
                                userId,
                                handle,
                            )
                        }
                    },
                    onEditRule = { showEditRule = true },
                    onOpenMember = { member ->
                        onOpenProfile(member.userId, member.referrerUserId != null && member.referrerUserId == userId)
                    },
                )
            }

            // Only a network failure offers Retry. Incrementing retryKey reruns the LaunchedEffect
            // load.
            result is IslandDetailResult.NetworkError -> {
                Text(
                    "Couldn't load this island — please try again",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Button(onClick = { retryKey++ }) { Text("Retry") }
            }

            else -> {
                // Reached for every result that is neither Loaded nor NetworkError, once loading
                // has finished.
                Text(
                    "This island couldn't be found.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onBack) { Text("Back") }
        Spacer(Modifier.height(16.dp))
    }
}

// --- detail pieces ---

@Composable
private fun IslandRoster(
    island: IslandDetail,
    canNod: Boolean,
    isFounder: Boolean,
    working: Boolean,
    message: String?,
    onNodOn: (String) -> Unit,
    onPendingNod: (String) -> Unit,
    onEditRule: () -> Unit,
    onOpenMember: (IslandMember) -> Unit,
) {
    // Header card: the counts shown here, including requiredNods, come straight from the loaded
    // island and are not computed on this screen.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(island.name, style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Chip(groupTypeLabel(island.type))
            Spacer(Modifier.height(12.dp))
            Text(
                "Nod rule: ${nodRuleText(island.thresholdKind, island.thresholdValue)}.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            // "nod" is singular only when requiredNods is exactly 1, so 0 reads "0 nods" and 3
            // reads "3 nods".
            Text(
                "${island.memberCount} members · a newcomer now needs ${island.requiredNods} " +
                    "${if (island.requiredNods == 1) "nod" else "nods"} to get in.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Disabled while working, so a rule change can't start during a nod request.
            if (isFounder) {
                TextButton(
                    onClick = onEditRule,
                    modifier = Modifier.padding(top = 4.dp),
                    enabled = !working,
                ) {
                    Text("Change nod rule")
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))

    // The message is shown only here. It is set only by actions that need a signed-in user, so
    // hiding it when canNod is false drops nothing.
    if (canNod) {
        NodOnBox(working = working, onNodOn = onNodOn)
        if (message != null) {
            Spacer(Modifier.height(8.dp))
            Text(message, modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
    }

    // The pending section is left out entirely when empty. The Members section below is always
    // drawn, even as a bare title for an empty list.
    if (island.pending.isNotEmpty()) {
        SectionTitle("Waiting to be nodded on")
        Spacer(Modifier.height(4.dp))
        Text(
            "Anyone in the club can add a nod.",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // Every pending row shares the same working flag, so one request disables all the Nod
        // buttons.
        for (candidate in island.pending) {
            PendingRow(candidate, working, onPendingNod)
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(12.dp))
    }

    SectionTitle("Members")
    Spacer(Modifier.height(8.dp))
    for (member in island.members) {
        MemberRow(member) { onOpenMember(member) }
        Spacer(Modifier.height(8.dp))
    }
}

/** Change the nod rule — COUNT (at least 1) or PERCENT (1..100). */
@Composable
private fun EditRuleDialog(
    currentKind: String,
    currentValue: Int,
    onDismiss: () -> Unit,
    onSave: (kind: String, value: Int) -> Unit,
) {
    // Seeded once when the dialog opens. The dialog leaves composition on dismiss or save, so
    // reopening it starts again from the island's current rule.
    var kind by remember { mutableStateOf(currentKind) }
    var valueText by remember { mutableStateOf(currentValue.toString()) }
    // Null for empty text. The field keeps at most three digits, so values run from 0 to 999.
    val value = valueText.toIntOrNull()
    // Examples: "0" is invalid; "150" is valid for COUNT but invalid for PERCENT; an empty field
    // is invalid.
    val valid = value != null && value >= 1 && (kind != "PERCENT" || value <= 100)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { if (valid) onSave(kind, value!!) }, enabled = valid) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Nod rule") },
        text = {
            Column {
                Text(
                    "How many members must nod a newcomer in? Takes effect right away.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // The selected kind is drawn as a filled Button and the other as outlined.
                    // Switching kind keeps the typed number, so 150 entered as COUNT turns invalid
                    // after picking PERCENT.
                    if (kind == "COUNT") {
                        Button(onClick = { kind = "COUNT" }) { Text("A set number") }
                    } else {
                        OutlinedButton(onClick = { kind = "COUNT" }) { Text("A set number") }
                    }
                    if (kind == "PERCENT") {
                        Button(onClick = { kind = "PERCENT" }) { Text("A percentage") }
                    } else {
                        OutlinedButton(onClick = { kind = "PERCENT" }) { Text("A percentage") }
                    }
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = valueText,
                    onValueChange = { v -> valueText = v.filter { it.isDigit() }.take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(if (kind == "PERCENT") "Percent" else "Nods")
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
                // Live preview of the rule, using 0 when the text isn't a number. Locale.ROOT
                // makes the capitalisation the same whatever the device locale.
                Text(
                    nodRuleText(kind, value ?: 0).replaceFirstChar { it.uppercase(Locale.ROOT) },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

@Composable
private fun NodOnBox(working: Boolean, onNodOn: (String) -> Unit) {
    // Typed handle, local to this box. It is lost whenever the roster leaves composition during a
    // refetch.
    var handle by remember { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Nod someone on", style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(
                "Type the @handle of someone you want to bring in.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = handle,
                    onValueChange = { handle = it },
                    modifier = Modifier.weight(1f),
                    enabled = !working,
                    label = { Text("@handle") },
                    singleLine = true,
                )
                Spacer(Modifier.width(12.dp))
                Button(
                    onClick = {
                        val trimmed = handle.trim()
                        if (trimmed.isNotEmpty()) { onNodOn(trimmed); handle = "" }
                    },
                    enabled = !working && handle.isNotBlank(),
                ) { Text("Nod on") }
            }
        }
    }
}

@Composable
private fun PendingRow(candidate: PendingCandidate, working: Boolean, onNod: (String) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarInitial(candidate.handle)
            Column(modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)) {
                // A null handle shows as "@unknown", and the Nod button stays disabled because the
                // handle is what gets sent.
                Text("@${candidate.handle ?: "unknown"}",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                // The "brought in by" prefix is left out when there is no referrer handle.
                val who = if (candidate.referrerHandle != null)
                    "brought in by @${candidate.referrerHandle} · " else ""
                Text(
                    "${who}${candidate.nods}/${candidate.required} nods",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedButton(
                onClick = { candidate.handle?.let(onNod) },
                enabled = !working && candidate.handle != null,
            ) { Text("Nod") }
        }
    }
}

@Composable
private fun MemberRow(member: IslandMember, onClick: () -> Unit) {
    // The role is matched without regard to case, so "Founder" and "FOUNDER" both count.
    val isFounder = member.role.equals("founder", ignoreCase = true)
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarInitial(member.handle)
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text("@${member.handle ?: "unknown"}",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                // Precedence: founder, then the nodders list, then the referrer, then plain
                // "Member". For example, nodders ["ann","bo"] gives "Nodded in by @ann, @bo", and
                // the referrer is then ignored.
                val trail = when {
                    isFounder -> "Founder"
                    member.nodders.isNotEmpty() ->
                        "Nodded in by " + member.nodders.joinToString(", ") { "@$it" }
                    member.referrerHandle != null -> "Nodded in by @${member.referrerHandle}"
                    else -> "Member"
                }
                Text(trail, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun AvatarInitial(handle: String?) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(
                MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Uppercases the first character, and a null handle shows "?". An empty handle gives an
        // empty string, so the circle has no letter.
        val initial = (handle ?: "?").take(1).uppercase()
        Text(
            initial,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Full-width bold heading used for the pending and members sections.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun Chip(text: String) {
    // RoundedCornerShape(50) means 50 percent corners, giving a pill with fully round ends.
    Box(
        modifier = Modifier
            .background(
                MaterialTheme.colorScheme.secondaryContainer,
                RoundedCornerShape(50),
            )
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

// --- actions ---

/**
 * Runs a nod action: message the outcome, refresh the roster.
 */
private fun runAction(
    userId: String?,
    scope: CoroutineScope,
    working: Boolean,
    setMessage: (String?) -> Unit,
    setWorking: (Boolean) -> Unit,
    retryKey: () -> Int,
    setRetryKey: (Int) -> Unit,
    block: suspend () -> NodActionResult,
) {
    // Without a user, or while a request is running, the tap is ignored with no message. working
    // is the value captured when the callback was built, which matches the disabled state of the
    // buttons.
    if (userId == null || working) return
    setWorking(true)
    // Clears the previous outcome so a stale message doesn't sit beside a new request.
    setMessage(null)
    scope.launch {
        // Runs in the screen's remembered scope, so it is cancelled if the screen leaves
        // composition.
        when (val r = block()) {
            is NodActionResult.Success -> {
                // Example: a Success with admitted false, nods 2 and required 3 shows "Nodded —
                // 2/3 nods".
                setMessage(
                    if (r.admitted) "They're in! 🎉"
                    else "Nodded — ${r.nods}/${r.required} nods"
                )
                // Refetches only on success; failures and network errors leave the roster as it
                // was.
                setRetryKey(retryKey() + 1)  // refetch: progress or new member
            }
            is NodActionResult.Failure -> setMessage(friendlyNodReason(r.reason))
            NodActionResult.NetworkError -> setMessage("Couldn't reach the server — please try again.")
        }
        // Placed after the when so that every outcome branch clears the busy flag.
        setWorking(false)
    }
}

/**
 * Same flow as runAction, except it calls updateNodRule directly with the chosen kind and value,
 * and its success message is fixed.
 */
private fun runEditRule(
    userId: String?,
    scope: CoroutineScope,
    working: Boolean,
    setMessage: (String?) -> Unit,
    setWorking: (Boolean) -> Unit,
    islandId: String,
    retryKey: () -> Int,
    setRetryKey: (Int) -> Unit,
    kind: String,
    value: Int,
) {
    if (userId == null || working) return
    setWorking(true)
    setMessage(null)
    scope.launch {
        when (val r = updateNodRule(islandId, userId, kind, value)) {
            EditResult.Success -> {
                setMessage("Nod rule updated.")
                // The refetch brings back requiredNods and pending progress computed under the new
                // rule.
                setRetryKey(retryKey() + 1)  // refetch the roster with the new rule
            }
            is EditResult.Failure -> setMessage(friendlyEditReason(r.reason))
            EditResult.NetworkError -> setMessage("Couldn't reach the server — please try again.")
        }
        setWorking(false)
    }
}

/**
 * Preview wraps an empty content block in the app theme.
 */
@PreviewScreenSizes
@Composable
fun IslandScreenPreview() {
    NoddedOnTheme {}
}
