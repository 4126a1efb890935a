/*
 * Composable screen where the user types a voucher code, has it checked, and then sees how many
 * vouchers were added and how long their membership lasts. Each edit is reformatted. On press, the
 * button checks that the code is complete and then runs one coroutine: a claim against the stored
 * user id, then validation in activate, then recordAdded, which saves the code and fetches
 * membership details. The screen's MutableState holders are passed by reference into the private
 * suspend functions, which write their results back into them. loading is set true before the
 * launch, and each outcome branch sets it false again when it finishes.
 */
package stream.truthpower.noddedon

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import stream.truthpower.noddedon.ui.theme.NoddedOnTheme

/**
 * onBack and onDone default to no-ops, so the preview can call the screen with no arguments.
 */
@Composable
fun EnterVoucherScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onDone: () -> Unit = {},
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so a claim still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // TextFieldValue.Saver lets both the text and its selection be restored after recreation, not
    // just the string.
    val codeField = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    val loading = rememberSaveable { mutableStateOf(false) }
    val errorText = rememberSaveable { mutableStateOf<String?>(null) }
    // Counts vouchers recorded while this screen is shown. Any value above zero changes the button
    // label, shows the summary card and the Done button, and turns Back into Cancel.
    val addedCount = rememberSaveable { mutableStateOf(0) }
    val memberUntil = rememberSaveable { mutableStateOf<String?>(null) }
    // Held with remember rather than rememberSaveable, so after recreation this list starts empty
    // while addedCount and memberUntil are restored.
    val months = remember { mutableStateOf<List<String>>(emptyList()) }

    // Recomputed on every recomposition from the current field. The button reads this value at
    // press time.
    val code = codeField.value.text
    val prefixWrong = voucherPrefixLooksWrong(code)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        Image(
            painter = painterResource(id = R.drawable.noddedon_logo),
            contentDescription = "NoddedOn logo",
            modifier = Modifier.height(64.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "Enter voucher code",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Enter the voucher code from your NoddedOn membership purchase.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(24.dp))

        val mono = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace)
        // Every edit is passed through formatVoucherInput and the caret is forced to the end. An
        // insertion in the middle therefore moves the caret to the end, and any edit clears a
        // shown error.
        OutlinedTextField(
            value = codeField.value,
            onValueChange = {
                val formatted = formatVoucherInput(it.text)
                codeField.value = TextFieldValue(formatted, TextRange(formatted.length))
                errorText.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
            singleLine = true,
            textStyle = mono,
            label = { Text("Voucher code") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                keyboardType = KeyboardType.Ascii,
            ),
            isError = errorText.value != null,
            supportingText = {
                when {
                    // Priority is error first, then the prefix hint, then the generic format hint.
                    // If an error is set while the prefix also looks wrong, only the error is
                    // shown.
                    errorText.value != null -> Text(errorText.value!!)
                    prefixWrong -> Text("NoddedOn codes start with NODD-")
                    else -> Text("Format: NODD-XXXX-XXXX-XXXX")
                }
            },
        )
        Spacer(modifier = Modifier.height(24.dp))

        Button(
            onClick = {
                if (!isVoucherCodeComplete(code)) {
                    // The completeness check runs before any network call. Returning here leaves
                    // loading false, so the button stays usable.
                    errorText.value = "Enter the full code: NODD-XXXX-XXXX-XXXX"
                    return@Button
                }
                loading.value = true
                errorText.value = null
                scope.launch {
                    // With no stored user id the claim step is skipped and treated as Success, so
                    // the code goes straight to validation.
                    val userId = MembershipStore.loadUserId(context)
                    val claim = if (userId != null) claimVoucher(code, userId) else ClaimResult.Success
                    // Only a Failure stops the flow here. Success and NetworkError both continue
                    // into activate with the same arguments.
                    when (claim) {
                        ClaimResult.Success -> activate(
                            code, context, addedCount, memberUntil, months, codeField, errorText, loading,
                        )
                        is ClaimResult.Failure -> {
                            // The match ignores case. For example, a reason of "Already Claimed by
                            // user" yields the fixed different-account message, while any other
                            // reason is mapped by voucherReasonText.
                            errorText.value =
                                if (claim.reason.contains("another account", true) ||
                                    claim.reason.contains("already claimed", true)
                                ) "This voucher belongs to a different account."
                                else voucherReasonText(claim.reason)
                            loading.value = false
                        }
                        ClaimResult.NetworkError -> activate(
                            code, context, addedCount, memberUntil, months, codeField, errorText, loading,
                        )
                    }
                }
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While loading, the spinner replaces the label. Because the button is also disabled,
            // a second press cannot launch a parallel claim.
            if (loading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(if (addedCount.value > 0) "Add another voucher" else "Activate membership")
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        // The summary block appears only after at least one voucher has been recorded.
        if (addedCount.value > 0) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                ),
            ) {
                Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                    // The plural suffix depends on the count: 1 gives "✓ 1 voucher added" and 3
                    // gives "✓ 3 vouchers added".
                    Text(
                        "✓ ${addedCount.value} voucher${if (addedCount.value == 1) "" else "s"} added",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Set only when a membership lookup returned Ok with a non-null paidThrough.
                    // Until then this line is omitted.
                    memberUntil.value?.let {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text("You're a member until $it.", style = MaterialTheme.typography.bodyMedium)
                    }
                    if (months.value.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Months covered", style = MaterialTheme.typography.labelLarge)
                        // One bullet line per entry produced by monthsCovered, in list order.
                        months.value.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Have another code? Enter it above.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Disabled during loading, so the user cannot leave while a voucher is still being
            // recorded.
            Button(onClick = onDone, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) {
                Text("Done")
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Also disabled during loading. Its label becomes Cancel once a voucher has been added,
        // though it still calls onBack.
        TextButton(onClick = onBack, enabled = !loading.value) {
            Text(if (addedCount.value > 0) "Cancel" else "Back", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Validates the code and either records it or shows an error. On Invalid, addedCount and the typed
 * text stay unchanged, so the user can correct the code and retry.
 */
private suspend fun activate(
    code: String,
    context: Context,
    addedCount: MutableState<Int>,
    memberUntil: MutableState<String?>,
    months: MutableState<List<String>>,
    codeField: MutableState<TextFieldValue>,
    errorText: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    when (val r = validateVoucher(code)) {
        // A network failure during validation still records the voucher
        is VoucherResult.Valid, VoucherResult.NetworkError ->
            recordAdded(context, code, addedCount, memberUntil, months, codeField, errorText, loading)
        is VoucherResult.Invalid -> {
            errorText.value = voucherReasonText(r.reason)
            loading.value = false
        }
    }
}

/**
 * The code is saved and the count incremented before the membership lookup. A failed lookup
 * therefore still counts the voucher.
 */
private suspend fun recordAdded(
    context: Context,
    code: String,
    addedCount: MutableState<Int>,
    memberUntil: MutableState<String?>,
    months: MutableState<List<String>>,
    codeField: MutableState<TextFieldValue>,
    errorText: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    MembershipStore.saveVoucherCode(context, code)
    addedCount.value += 1

    // The user id is loaded again instead of being passed in from the claim step.
    val userId = MembershipStore.loadUserId(context)
    // Without a user id the lookup is skipped and treated like NetworkError. In that case, and for
    // any non-Ok result or a null paidThrough, memberUntil and months keep their previous values.
    when (val r = if (userId != null) getMembership(userId) else MembershipResult.NetworkError) {
        is MembershipResult.Ok -> if (r.paidThrough != null) {
            memberUntil.value = formatExpiry(r.paidThrough)
            months.value = monthsCovered(r.paidThrough)
        }
        else -> Unit
    }

    // The field is emptied for the next code and the error cleared. loading is reset last, which
    // re-enables the button with its "Add another voucher" label.
    codeField.value = TextFieldValue("")
    errorText.value = null
    loading.value = false
}

/**
 * Renders the screen with its default no-op callbacks inside the app theme.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun EnterVoucherScreenPreview() {
    NoddedOnTheme {
        EnterVoucherScreen()
    }
}
