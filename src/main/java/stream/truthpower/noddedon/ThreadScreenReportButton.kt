package stream.truthpower.noddedon

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Submit button of the report dialog; disabled while a send is in progress.
@Composable
private fun ThreadScreenReportButton(scope: CoroutineScope, withHandle: String, currentUserId: String, sending: MutableState<Boolean>, sendError: MutableState<String>, reportReason: MutableState<String>, showReport: MutableState<Boolean>, reportDone: MutableState<Boolean>) {
    // The click lambda is recreated only when scope or withHandle changes; other arguments stay as
    // captured when it was created.
    TextButton(
        onClick = remember(scope, withHandle) {
            {
                submitReport(currentUserId, scope, sending, sendError, withHandle, reportReason, showReport, reportDone)
            }
        },
        enabled = !sending.value,
    ) { Text("Submit report") }
}
