/*
 * Collects an email and password, calls Auth.login, then fetches Auth.me to store the user id and
 * email before calling onLoggedIn. A single working flag disables the fields and buttons and swaps
 * the button label for a spinner while the request runs. Every outcome clears that flag and,
 * except success, sets an error line shown under the button. The optional notice is shown in a
 * card above the form.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Email + password login. A successful login stores the session (user id and email) before
 * handing over to the caller, which decides where to go next.
 */
@Composable
fun LoginScreen(
    modifier: Modifier = Modifier,
    prefillEmail: String = "",
    notice: String? = null,
    onSignup: () -> Unit = {},
    onLoggedIn: () -> Unit = {},
) {
    // Held so the coroutine can save the session after login returns.
    val context = LocalContext.current
    // Tied to this composition, so leaving the screen cancels a login still in progress.
    val scope = rememberCoroutineScope()

    // The prefill is read only on first composition; later edits are the user's.
    var email by rememberSaveable { mutableStateOf(prefillEmail) }
    // Kept through recreation, like the email.
    var password by rememberSaveable { mutableStateOf("") }
    // Plain remember: after recreation it starts false again, while the old scope's request is
    // cancelled with that composition.
    var working by remember { mutableStateOf(false) }
    // Saveable, so a shown error survives rotation until the next edit.
    var errorText by rememberSaveable { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Image(
            painter = painterResource(id = R.drawable.noddedon_logo),
            contentDescription = "NoddedOn logo",
            modifier = Modifier.height(64.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Log in",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(24.dp))

        // Set by the caller, for example after signup, and shown until the caller stops passing
        // it.
        if (notice != null) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                ),
            ) {
                Text(
                    notice,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
        }

        OutlinedTextField(
            value = email,
            onValueChange = { email = it; errorText = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working,
            singleLine = true,
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; errorText = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working,
            singleLine = true,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Spacer(Modifier.height(24.dp))

        Button(
            onClick = {
                if (email.isBlank() || password.isEmpty()) {
                    // The email counts as missing when it is only spaces, e.g. "   ", but the
                    // password only when empty, since it is never trimmed.
                    errorText = "Enter your email and password."
                    // Leaves the onClick lambda without starting a request or setting working.
                    return@Button
                }
                working = true
                errorText = null
                scope.launch {
                    when (val r = Auth.login(email.trim(), password)) {
                        is HandleResult.Success -> {
                            // Auth.me() is set by a successful login; null is treated as a failed call.
                            val me = Auth.me()
                            // Cleared on both sub-paths before the callback or error runs, so the
                            // form is usable again if the caller stays here.
                            working = false
                            if (me != null) {
                                // Stored before onLoggedIn because the caller's next choice reads
                                // MembershipStore, as loggedInDestination does for the voucher
                                // code.
                                MembershipStore.saveUserSession(context, me.userId, me.email)
                                onLoggedIn()
                            } else {
                                // A login that succeeds without a readable me gives the same
                                // message as a network failure, and nothing is stored.
                                errorText = "Couldn't reach the server — please try again."
                            }
                        }
                        is HandleResult.Failure -> {
                            // The server's reason is shown through friendlyAuthReason, not raw.
                            errorText = friendlyAuthReason(r.reason)
                            working = false
                        }
                        // Transport failures get a fixed message, with working cleared so the user
                        // can retry.
                        HandleResult.NetworkError -> {
                            errorText = "Couldn't reach the server — please try again."
                            working = false
                        }
                    }
                }
            },
            enabled = !working,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The button itself is disabled while working, so this spinner replaces the label
            // rather than adding a second action.
            if (working) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Log in")
            }
        }
        // Shown below the button; the notice card above the form is separate and unaffected.
        errorText?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(16.dp))
        // Disabled during a request so the user cannot leave mid-login through this button.
        TextButton(onClick = onSignup, enabled = !working) { Text("New here? Sign up") }
        Spacer(Modifier.height(16.dp))
    }
}
