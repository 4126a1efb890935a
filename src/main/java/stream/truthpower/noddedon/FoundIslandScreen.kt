/*
 * Collects an island name, a GroupType from GroupType.menu and a nod rule, checks them on the
 * device, and sends them to createIsland, calling onCreated with the new island id on success.
 * Name, type, kind and valueText live in rememberSaveable, so they survive a configuration change,
 * while working and error are plain remembered state. valid is recomputed on each recomposition
 * from kind and valueText and drives the field's error mark, the helper text under it and whether
 * the button is enabled. While a request runs, every input, the type cards and Back are disabled.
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Found a new island: a name, a [GroupType] and the nod rule (COUNT or PERCENT).
 * Gated types are created as "pending_approval".
 */
@Composable
fun FoundIslandScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onCreated: (id: String) -> Unit = {},
) {
    // Used only to read the stored user id.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once; a missing id is only reported when the user taps the button.
    val userId = remember { MembershipStore.loadUserId(context) }

    // Editing the name clears any shown error.
    var name by rememberSaveable { mutableStateOf("") }
    // Defaults to the first entry of GroupType.menu; the chosen type's name is what gets sent.
    var type by rememberSaveable { mutableStateOf(GroupType.menu.first()) }
    // The strings "COUNT" and "PERCENT" are sent as they are to createIsland.
    var kind by rememberSaveable { mutableStateOf("COUNT") }
    // Kept as text so the field can be empty while editing; starts at "2".
    var valueText by rememberSaveable { mutableStateOf("2") }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Null when the text is empty; the field's filter allows only up to three digits, so any
    // parsed value is 0 to 999.
    val value = valueText.toIntOrNull()
    // COUNT is at least 1; PERCENT is 1..100.
    val valid = value != null && value >= 1 && (kind != "PERCENT" || value <= 100)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            "Found an island",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(20.dp))

        // Disabled while working, like every input, so the sent values cannot change mid-request.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working,
            label = { Text("Island name") },
            singleLine = true,
        )
        Spacer(Modifier.height(20.dp))

        SectionTitle("Type")
        Spacer(Modifier.height(8.dp))
        // Each type is one selectable card with the radio button role, so the whole card takes the
        // tap and reads as a radio choice.
        for (t in GroupType.menu) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = t == type,
                        enabled = !working,
                        role = Role.RadioButton,
                        onClick = { type = t },
                    ),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row handles the click; the radio only shows the selection.
                    RadioButton(selected = t == type, onClick = null, enabled = !working)
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        // Title and the optional blurb come from the GroupType entry.
                        Text(t.label, style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                        // Types without a blurb show the title only.
                        t.blurb?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        // The approval note appears whenever the selected type is gated.
        if (type.gated) {
            Text(
                "Needs the platform owner's approval — your island waits until then.",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.height(20.dp))

        // The two buttons below act as one choice: the selected rule is a filled Button, the other
        // an OutlinedButton.
        SectionTitle("Nod rule")
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Switching kind keeps the typed number, so "150" becomes invalid on switching to
            // PERCENT.
            if (kind == "COUNT") {
                Button(onClick = { kind = "COUNT" }, enabled = !working) { Text("A set number") }
            } else {
                OutlinedButton(onClick = { kind = "COUNT" }, enabled = !working) { Text("A set number") }
            }
            if (kind == "PERCENT") {
                Button(onClick = { kind = "PERCENT" }, enabled = !working) { Text("A percentage") }
            } else {
                OutlinedButton(onClick = { kind = "PERCENT" }, enabled = !working) { Text("A percentage") }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The filter keeps digits only and then the first three, so pasting "1,000" leaves "100".
        OutlinedTextField(
            value = valueText,
            onValueChange = { v -> valueText = v.filter { it.isDigit() }.take(3); error = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working,
            label = { Text(if (kind == "PERCENT") "Percent" else "Nods") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            isError = !valid,
        )
        Spacer(Modifier.height(6.dp))
        // valid implies value is not null, so the !! holds. When valid, nodRuleText describes the
        // rule; otherwise the hint names the range for the current kind.
        Text(
            if (valid) nodRuleText(kind, value!!)
            else if (kind == "PERCENT") "Enter a percentage from 1 to 100." else "Enter at least 1.",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall,
            color = if (valid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(24.dp))

        // The tap runs its checks in order: ignore while working, drop an invalid value, require a
        // non-blank trimmed name, require a user id, then set working and launch the request. Only
        // the trimmed name is sent.
        Button(
            onClick = {
                if (working) return@Button
                val v = value?.takeIf { valid } ?: return@Button
                val trimmed = name.trim()
                if (trimmed.isEmpty()) {
                    error = "Give your island a name."
                    return@Button
                }
                val uid = userId ?: run {
                    // Without a stored user id the request is never sent.
                    error = "Please log in again."
                    return@Button
                }
                working = true
                error = null
                scope.launch {
                    // Sends the type's name, the kind string and the parsed value v.
                    when (val r = createIsland(uid, trimmed, type.name, kind, v)) {
                        is CreateIslandResult.Success -> {
                            // working is cleared before onCreated hands the new island's id to the
                            // caller.
                            working = false
                            onCreated(r.islandId)
                        }
                        is CreateIslandResult.Failure -> {
                            // The server's reason is turned into user text by friendlyEditReason
                            // and working is cleared, so the user can edit and try again.
                            error = friendlyEditReason(r.reason)
                            working = false
                        }
                        // A missing or unreadable reply ends here.
                        CreateIslandResult.NetworkError -> {
                            error = "Couldn't reach the server — please try again."
                            working = false
                        }
                    }
                }
            },
            enabled = !working && valid,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (working) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Found island")
            }
        }
        // The error line shows below the button until the next edit or the next tap that reaches
        // the request.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                it,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Spacer(Modifier.height(24.dp))
        // Back is disabled while the request runs.
        TextButton(onClick = onBack, enabled = !working) { Text("Back") }
        Spacer(Modifier.height(16.dp))
    }
}
