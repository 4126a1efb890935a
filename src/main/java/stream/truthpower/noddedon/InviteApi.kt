/*
 * Backend reads for the invite screen, each run on Dispatchers.IO through backendGet: the user's
 * handle, and the people the user nodded on.
 */
package stream.truthpower.noddedon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET /profiles/handle?user_id=… */
internal suspend fun lookupHandle(userId: String): HandleLookup = withContext(Dispatchers.IO) {
    val json = backendGet("/profiles/handle?user_id=${enc(userId)}")
    when {
        // No reply and a reply without ok true both count as a network error; a null or missing
        // handle means None.
        json == null || !json.optBoolean("ok", false) -> HandleLookup.NetworkError
        json.isNull("handle") -> HandleLookup.None
        else -> HandleLookup.Found(json.optString("handle"))
    }
}

/** GET /invites/mine?user_id=…: one row per person the user nodded on; null on a network error. */
suspend fun loadInvites(userId: String): List<InviteRow>? = withContext(Dispatchers.IO) {
    val json = backendGet("/invites/mine?user_id=${enc(userId)}")
    if (json == null || !json.optBoolean("ok", false)) return@withContext null
    json.objects("invites").map {
        // A null or missing reward_code gives a null rewardCode.
        InviteRow(it.optString("status"), if (it.isNull("reward_code")) null else it.optString("reward_code"))
    }
}
