/*
 * Shows the events of one island and lets the user RSVP, cancel an event they created, or create a
 * new one. One LaunchedEffect, keyed on islandId and retryKey, first resolves the user's own
 * island through loadMyIsland when no id was passed and then fetches the list through loadEvents.
 * Every successful RSVP, cancel or create bumps retryKey, so that same effect runs again and the
 * list is reloaded from the server. The card actions share one working flag, so only one RSVP or
 * cancel request is in flight at a time, while the form has its own creating flag. Without a
 * stored user id nothing loads and only the Back button is drawn.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Events of one island: the given [islandId], or the user's own island when null.
 * Lists the events with RSVP and cancel, plus a form for a new event. Scheduling is
 * always offered; the server refuses it for non-founders.
 */
@Composable
fun EventsScreen(modifier: Modifier = Modifier, islandId: String? = null, onBack: () -> Unit = {}) {
    // Used only to read the stored user id.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once for the life of this screen; a null id makes the effect return at once and hides
    // everything but Back.
    val userId = remember { MembershipStore.loadUserId(context) }
    // Only the changes matter, never the value: each increment restarts the LaunchedEffect below.
    // Retry, a successful RSVP, cancel and create all bump it.
    var retryKey by remember { mutableStateOf(0) }

    // Null until the user's own island has been looked up (when opened from Home).
    var shownIslandId by remember(islandId) { mutableStateOf(islandId) }
    // Set only when loadMyIsland answers None; it outranks every other state in the list's when,
    // and with no island id the new event form is not drawn either.
    var noIsland by remember { mutableStateOf(false) }
    // Starts true and is set back to true at the start of each effect run, so the error branch
    // only shows once a run has finished with failed set.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Null means not loaded yet, or the last events load failed; an empty list means the island
    // has no events.
    var events by remember { mutableStateOf<List<IslandEvent>?>(null) }
    // Shared by every card, so while one RSVP or cancel runs, all cards' buttons are disabled and
    // their click guards ignore taps.
    var working by remember { mutableStateOf(false) }
    // Text of the last failed RSVP or cancel; it is cleared when the next action starts and stays
    // after a successful one.
    var message by remember { mutableStateOf<String?>(null) }

    // New event form.
    var kind by remember { mutableStateOf("NOW") }
    // Date and time are free text and are only read when kind is "SCHEDULED"; they are combined
    // into startsAt in the create button.
    var date by remember { mutableStateOf("") }
    var time by remember { mutableStateOf("") }
    // "PLACE" or "LINK", sent as the whereKind of createEvent; the Where field is the same text
    // field either way.
    var whereKind by remember { mutableStateOf("PLACE") }
    var whereValue by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Disables the create button and swaps its label for a spinner while createEvent runs.
    var creating by remember { mutableStateOf(false) }
    // Result of the last create, success or failure, shown in the primary colour under the form.
    var formMessage by remember { mutableStateOf<String?>(null) }

    // Bumping retryKey reloads the list; the island lookup only runs until it has an id.
    LaunchedEffect(islandId, retryKey) {
        // No stored user id: nothing is loaded and loading stays as it was.
        val uid = userId ?: return@LaunchedEffect
        // Both flags are reset first, so a retry starts from a clean state and the spinner shows
        // again if events is null.
        loading = true
        failed = false
        // The lookup runs only while no id is known, so a retry after the list failed skips it.
        // shownIslandId is remembered with islandId as key, so a new islandId argument replaces
        // it.
        if (shownIslandId == null) {
            // Example: opened from Home with islandId null. Loaded stores the island's id and the
            // events step below runs; None sets noIsland and leaves the id null, so the events
            // step is skipped; NetworkError sets failed, and the next retry tries the lookup
            // again.
            when (val r = loadMyIsland(uid)) {
                is MyIslandResult.Loaded -> shownIslandId = r.island.id
                is MyIslandResult.None -> noIsland = true
                is MyIslandResult.NetworkError -> failed = true
            }
        }
        // Copied to a local so the null check below can smart cast the delegated state.
        val id = shownIslandId
        if (id != null) {
            // On success the list is replaced; on a network error it is cleared to null, so the
            // error branch shows instead of a stale list.
            when (val r = loadEvents(id, uid)) {
                is EventsResult.Loaded -> events = r.events
                is EventsResult.NetworkError -> {
                    failed = true
                    events = null
                }
            }
        }
        // Cleared after both steps, whichever of them ran or failed.
        loading = false
    }

    // The whole screen scrolls as one column, so long event lists and the form share one scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Everything but the Back button needs a user id.
        if (userId != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                "Events",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(20.dp))

            // Local copy, so the when below can smart cast the list.
            val list = events
            // The list stays on screen during a reload; the spinner only shows before the first load.
            when {
                // The branches are tried in order: no island, a finished load that failed, no list
                // yet (spinner), an empty list, then the cards. Example: the first run ends with
                // an empty list, so "No events yet." shows; a later reload keeps that list until
                // the new one arrives.
                noIsland -> Text(
                    "You're not in an island yet — join one to see its events.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // Needs both flags, because only a finished run that failed should offer Retry.
                failed && !loading -> {
                    Text(
                        "Couldn't load events.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Bumping retryKey reruns the effect, including the island lookup when no id
                    // was found yet.
                    Button(onClick = { retryKey++ }) { Text("Retry") }
                }
                list == null -> CircularProgressIndicator()
                list.isEmpty() -> Text(
                    "No events yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> {
                    // One card per event, in the order the server returned them.
                    for (event in list) {
                        EventCard(
                            event = event,
                            working = working,
                            onRsvp = {
                                if (!working) {
                                    // Set before launching, so a second tap is refused by the
                                    // guard above before the first request ends.
                                    working = true
                                    message = null
                                    scope.launch {
                                        // Any result other than Failure or NetworkError counts as
                                        // success and reloads the list, so the going count and
                                        // button label come back from the server rather than being
                                        // flipped here.
                                        when (toggleRsvp(event.id, userId)) {
                                            is RsvpResult.Failure, is RsvpResult.NetworkError ->
                                                message = "Couldn't update your RSVP."
                                            else -> retryKey++
                                        }
                                        // Cleared after every outcome, which re-enables all cards.
                                        working = false
                                    }
                                }
                            },
                            onCancel = {
                                if (!working) {
                                    working = true
                                    message = null
                                    scope.launch {
                                        // The cancel is sent for this card's event; the server's
                                        // reason is turned into user text by friendlyEventReason.
                                        when (val r = cancelEvent(event.id, userId)) {
                                            is EventActionResult.Success -> retryKey++
                                            is EventActionResult.Failure -> message = friendlyEventReason(r.reason)
                                            is EventActionResult.NetworkError ->
                                                message = "Couldn't reach the server — please try again."
                                        }
                                        // Cleared after every outcome, which re-enables all cards.
                                        working = false
                                    }
                                }
                            },
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
            // Shown below the list in the error colour, for RSVP and cancel failures only.
            message?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }

            // The form needs an island id, so it is hidden while the lookup runs, after it fails,
            // and when the user has no island.
            val id = shownIslandId
            if (id != null) {
                Spacer(Modifier.height(16.dp))
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            "New event",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The strings "NOW" and "SCHEDULED" are sent as they are as the kind
                            // of createEvent.
                            EventChoiceButton("Now", kind == "NOW") { kind = "NOW" }
                            EventChoiceButton("Scheduled", kind == "SCHEDULED") { kind = "SCHEDULED" }
                        }
                        // The date and time fields show only for a scheduled event; text typed
                        // there stays when switching back to Now but is not sent.
                        if (kind == "SCHEDULED") {
                            OutlinedTextField(
                                value = date,
                                onValueChange = { date = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Date (YYYY-MM-DD)") },
                                singleLine = true,
                            )
                            OutlinedTextField(
                                value = time,
                                onValueChange = { time = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Time (HH:MM)") },
                                singleLine = true,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Picks how the server reads the Where text; the field below is the
                            // same for both.
                            EventChoiceButton("Place", whereKind == "PLACE") { whereKind = "PLACE" }
                            EventChoiceButton("Link", whereKind == "LINK") { whereKind = "LINK" }
                        }
                        OutlinedTextField(
                            value = whereValue,
                            onValueChange = { whereValue = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Where") },
                            singleLine = true,
                        )
                        // Not single line, so the note may hold line breaks; it is trimmed before
                        // sending.
                        OutlinedTextField(
                            value = note,
                            onValueChange = { note = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Note") },
                        )
                        Spacer(Modifier.height(12.dp))
                        // startsAt joins the trimmed date and time with "T" and adds seconds: date
                        // "YYYY-MM-DD" and time "18:30" give "YYYY-MM-DDT18:30:00". It is null for
                        // Now, or when either field is blank. No other check is made here; the
                        // server judges the format.
                        Button(
                            onClick = {
                                creating = true
                                formMessage = null
                                // Without a date and time the server answers "starts_at required".
                                val startsAt =
                                    if (kind == "SCHEDULED" && date.isNotBlank() && time.isNotBlank()) {
                                        "${date.trim()}T${time.trim()}:00"
                                    } else null
                                scope.launch {
                                    // id and userId are smart cast to non-null by the enclosing
                                    // checks; where and note are trimmed before sending.
                                    when (val r = createEvent(
                                        id, userId, kind, startsAt, whereKind, whereValue.trim(), note.trim(),
                                    )) {
                                        is EventActionResult.Success -> {
                                            // On success the form returns to its initial values
                                            // and retryKey reloads the list, so the new event
                                            // appears.
                                            kind = "NOW"
                                            date = ""
                                            time = ""
                                            whereKind = "PLACE"
                                            whereValue = ""
                                            note = ""
                                            formMessage = "Event created."
                                            retryKey++
                                        }
                                        is EventActionResult.Failure -> formMessage = friendlyEventReason(r.reason)
                                        is EventActionResult.NetworkError ->
                                            formMessage = "Couldn't reach the server — please try again."
                                    }
                                    // Cleared after every outcome, which re-enables the button.
                                    creating = false
                                }
                            },
                            enabled = !creating,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // A small spinner in the button's colours replaces the label while the
                            // request runs.
                            if (creating) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text("Create event")
                            }
                        }
                        // Shown under the form in the primary colour for both a success and a
                        // failure.
                        formMessage?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                it,
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
            // Gap before Back, inside the signed-in part only.
            Spacer(Modifier.height(24.dp))
        }
        // Back is drawn even without a user id, so the screen can always be left.
        TextButton(onClick = onBack) { Text("Back") }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * One event as a card: when, cancelled badge, where, note, creator, going count and handles, then
 * RSVP and cancel buttons for events that are not cancelled.
 */
@Composable
private fun EventCard(event: IslandEvent, working: Boolean, onRsvp: () -> Unit, onCancel: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Heading text comes from eventWhenText, which decides how the event's time is worded.
            Text(
                eventWhenText(event),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
            )
            if (event.cancelled) {
                Text("Cancelled", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(4.dp))
            Text("Where: ${event.whereValue}", style = MaterialTheme.typography.bodyMedium)
            if (event.note.isNotBlank()) {
                Text(event.note, style = MaterialTheme.typography.bodyMedium)
            }
            // removePrefix makes sure exactly one "@" is shown, so a handle stored as "abc" or as
            // "@abc" both show as "@abc".
            event.creatorHandle?.let {
                Text(
                    "By @${it.removePrefix("@")}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The count comes from the event itself and is shown even when goingHandles is empty.
            Text(
                "${event.goingCount} going",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Handles are joined with commas, each with one leading "@".
            if (event.goingHandles.isNotEmpty()) {
                Text(
                    event.goingHandles.joinToString(", ") { "@${it.removePrefix("@")}" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A cancelled event offers no RSVP and no cancel.
            if (!event.cancelled) {
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled while any card's action runs, matching the guard in the caller's
                    // handler.
                    Button(onClick = onRsvp, enabled = !working) {
                        // Only the label follows event.going; the click always calls the same
                        // toggle in the caller.
                        Text(if (event.going) "Not going" else "I'm going")
                    }
                    // The cancel button shows only for the event's creator, per event.isCreator.
                    if (event.isCreator) {
                        TextButton(onClick = onCancel, enabled = !working) { Text("Cancel event") }
                    }
                }
            }
        }
    }
}

/** Selected choice as a Button, the others as OutlinedButton. */
@Composable
private fun EventChoiceButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // Only the button style shows which choice is selected; the state lives with the caller.
    if (selected) {
        Button(onClick = onClick) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick) { Text(label) }
    }
}
