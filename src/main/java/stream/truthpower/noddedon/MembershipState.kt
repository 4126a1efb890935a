package stream.truthpower.noddedon

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Compose state for membership. Asks the server by user ID first; falls back to
 * validating the saved voucher when the server is unreachable or reports no
 * membership at all. No user ID and no saved voucher means not a member.
 */
@Composable
fun rememberMembershipStatus(key: Int = 0): MembershipStatus {
    val context = LocalContext.current
    // These are read once. A new key reruns the effect with the same stored values.
    val voucher = remember { MembershipStore.loadVoucherCode(context) }
    val userId = remember { MembershipStore.loadUserId(context) }
    var status by remember { mutableStateOf<MembershipStatus>(MembershipStatus.Loading) }

    LaunchedEffect(userId, voucher, key) {
        // Reset on every rerun so an older result never stays on screen.
        status = MembershipStatus.Loading
        if (userId != null) {
            when (val server = getMembership(userId)) {
                is MembershipResult.Ok -> {
                    status = when {
                        server.active -> MembershipStatus.Active(formatExpiry(server.paidThrough))
                        // A date with no active flag means the membership lapsed, and the voucher
                        // is not checked.
                        server.paidThrough != null -> MembershipStatus.Inactive("expired")
                        // The server has no record, so the saved voucher decides.
                        voucher == null -> MembershipStatus.NotMember
                        else -> validateToStatus(voucher)
                    }
                    return@LaunchedEffect
                }
                MembershipResult.NetworkError -> Unit // fall through to the saved voucher
            }
        }
        // Reached without a user ID or after NetworkError. Error applies only when the server was
        // unreachable and no voucher is saved.
        status = when {
            voucher != null -> validateToStatus(voucher)
            userId == null -> MembershipStatus.NotMember
            else -> MembershipStatus.Error
        }
    }
    return status
}

private suspend fun validateToStatus(voucher: String): MembershipStatus =
    when (val result = validateVoucher(voucher)) {
        is VoucherResult.Valid -> MembershipStatus.Active(formatExpiry(result.expiresAt))
        is VoucherResult.Invalid -> MembershipStatus.Inactive(result.reason)
        VoucherResult.NetworkError -> MembershipStatus.Error
    }
