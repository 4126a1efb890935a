package stream.truthpower.noddedon

import androidx.compose.runtime.MutableState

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
