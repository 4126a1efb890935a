/*
 * Renders the profile bio editor as a Compose column driven by three caller-owned state holders:
 * bio text, saving flag and outcome message. Typing writes straight into bioState. Save clears the
 * message, sets the saving flag, then runs saveBio on the given scope with the trimmed text and
 * turns the result into a message. While saving, both the field and the button are disabled, so
 * another save cannot start until the first finishes.
 */
package stream.truthpower.noddedon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The card body of one's own profile in [ProfileScreen]: the bio editor, its Save button and the outcome message.
 */
internal class ProfileContentColumn(
    private val currentUserId: String?,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val bioState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val msgState: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OutlinedTextField(
                value = bioState.value,
                onValueChange = { bioState.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !savingState.value,
                label = { Text("About you (sex ed reminder — keep it kind, no private info)") },
            )
            Spacer(Modifier.height(8.dp))
            // Keyed on the user id, scope and callback only; the lambda reads the state holders
            // when clicked, so it always uses the current bio text.
            val onSave = remember(currentUserId, scope, onChanged) {
                {
                    // With no signed-in user, pressing Save does nothing: no message, and the
                    // saving flag stays false.
                    if (currentUserId != null) {
                        savingState.value = true
                        msgState.value = null
                        scope.launch {
                            // Only the sent value is trimmed, so "  hi " is saved as "hi" while
                            // the field keeps showing the spaces.
                            val outcome = saveBio(currentUserId, bioState.value.trim())
                            msgState.value = when (outcome) {
                                is ProfileActionResult.Success -> "Saved"
                                is ProfileActionResult.Failure -> "Couldn't save"
                                ProfileActionResult.NetworkError -> "No connection — try again"
                            }
                            savingState.value = false
                            // Runs for every outcome, failures included, after the message and
                            // saving flag are updated.
                            onChanged()
                        }
                    }
                }
            }
            Button(onClick = onSave, enabled = !savingState.value) { Text("Save bio") }
            val message = msgState.value
            // A null message hides both the spacer and the text; each new save clears it first.
            if (message != null) {
                Spacer(Modifier.height(6.dp))
                Text(text = message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
