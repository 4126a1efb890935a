package stream.truthpower.noddedon

import androidx.compose.runtime.MutableState

/** Saves the note for [profile]'s handle and reports the outcome. */
private suspend fun profileContentFriendSave(
    uid: String,
    profile: Profile,
    onChanged: () -> Unit,
    noteState: MutableState<String>,
    msgState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    // The note is trimmed before saving; a Failure shows the mapped reason rather than a fixed
    // message.
    val outcome = saveFriendInput(uid, profile.handle, noteState.value.trim())
    msgState.value = when (outcome) {
        is ProfileActionResult.Success -> "Saved"
        is ProfileActionResult.Failure -> friendlyProfileReason(outcome.reason)
        ProfileActionResult.NetworkError -> "No connection — try again"
    }
    // Re-enables input only after the message is set.
    savingState.value = false
    onChanged()
}
