/*
 * Wraps the backend's island endpoints as suspend functions that run on the IO dispatcher and turn
 * each JSON reply into a result type. A null reply always becomes NetworkError. The write calls
 * (create, rule, nod) split a reply into Success, Failure with the server's reason, or
 * NetworkError when the body has no "ok" field. loadMyIslands and loadContacts instead map every
 * non-ok reply to NetworkError. islandDetail parses a shared island shape for both island loaders,
 * and the friendly*Reason helpers turn the Failure reasons into text for the screens.
 */
package stream.truthpower.noddedon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A newcomer waiting to be nodded into an island, with who brought them in and their nods so far. */
data class PendingCandidate(val handle: String?, val referrerHandle: String?, val nods: Int, val required: Int)

/** An island the user waits to be nodded into, with their progress. */
data class PendingSummary(val islandId: String, val name: String, val type: String, val nods: Int, val required: Int)

/** GET /islands/mine: the islands the user is in, with their role, and the ones they wait in. */
suspend fun loadMyIslands(userId: String): MyIslandsResult = withContext(Dispatchers.IO) {
    /**
     * The user id goes through enc before it is put into the query string.
     */
    val json = backendGet("/islands/mine?user_id=${enc(userId)}")
    /**
     * An ok:false reply also lands here, so the caller cannot tell a refusal from a lost
     * connection.
     */
    if (json == null || !json.optBoolean("ok", false)) return@withContext MyIslandsResult.NetworkError
    MyIslandsResult.Loaded(
        member = json.objects("islands").map {
            IslandSummary(it.optString("id"), it.optString("name"), it.optString("type"), it.optString("status"), it.optString("role"))
        },
        pending = json.objects("pending").map {
            PendingSummary(it.optString("island_id"), it.optString("name"), it.optString("type"), it.optInt("nods"), it.optInt("required"))
        },
    )
}

/** GET /islands/my-island: the user's island, or None when they are in none. */
suspend fun loadMyIsland(userId: String): MyIslandResult = withContext(Dispatchers.IO) {
    val json = backendGet("/islands/my-island?user_id=${enc(userId)}")
    if (json == null || !json.optBoolean("ok", false)) return@withContext MyIslandResult.NetworkError
    // An ok reply with no "island" object, or a non-object value there, means the user is in no
    // island and gives None rather than an error.
    json.optJSONObject("island")?.let { MyIslandResult.Loaded(islandDetail(it)) } ?: MyIslandResult.None
}

/** POST /islands/create; a gated type answers with a status that waits for approval. */
suspend fun createIsland(
    founderUserId: String,
    name: String,
    type: String,
    thresholdKind: String,
    thresholdValue: Int,
): CreateIslandResult = withContext(Dispatchers.IO) {
    val json = backendPost(
        "/islands/create",
        mapOf(
            "founder_user_id" to founderUserId,
            "name" to name,
            "type" to type,
            "threshold_kind" to thresholdKind,
            "threshold_value" to thresholdValue.toString(),
        ),
    )
    // The order matters: ok:true is Success, ok present but false is Failure with reason
    // defaulting to "unknown", and a body without "ok" counts as NetworkError.
    when {
        json == null -> CreateIslandResult.NetworkError
        json.optBoolean("ok", false) -> CreateIslandResult.Success(json.optString("island_id"), json.optString("status"))
        json.has("ok") -> CreateIslandResult.Failure(json.optString("reason", "unknown"))
        else -> CreateIslandResult.NetworkError
    }
}

/** GET /islands/detail?island_id=… */
suspend fun loadIslandDetail(islandId: String): IslandDetailResult = withContext(Dispatchers.IO) {
    val json = backendGet("/islands/detail?island_id=${enc(islandId)}")
    when {
        // A missing "ok" is treated as a transport problem, and ok:false is read as NotFound
        // whatever the reason.
        json == null || !json.has("ok") -> IslandDetailResult.NetworkError
        !json.optBoolean("ok", false) -> IslandDetailResult.NotFound
        else -> IslandDetailResult.Loaded(islandDetail(json.getJSONObject("island")))
    }
}

/** POST /islands/nod-on: brings a handle in as a candidate, with the nodder's own nod. */
suspend fun nodOnHandle(islandId: String, userId: String?, handle: String): NodActionResult =
    nodPost("/islands/nod-on", islandId, userId, handle)

/** POST /islands/nod: adds the user's nod to a pending candidate. */
suspend fun nodPending(islandId: String, userId: String?, handle: String): NodActionResult =
    nodPost("/islands/nod", islandId, userId, handle)

/** POST /islands/rule: the founder sets COUNT (at least 1) or PERCENT (1..100). */
suspend fun updateNodRule(islandId: String, userId: String, kind: String, value: Int): EditResult =
    withContext(Dispatchers.IO) {
        val json = backendPost(
            "/islands/rule",
            mapOf("island_id" to islandId, "user_id" to userId, "kind" to kind, "value" to value.toString()),
        )
        // Uses the same three-way split as createIsland, so an ok:false reply reaches
        // friendlyEditReason through Failure.reason.
        when {
            json == null -> EditResult.NetworkError
            json.optBoolean("ok", false) -> EditResult.Success
            json.has("ok") -> EditResult.Failure(json.optString("reason", "unknown"))
            else -> EditResult.NetworkError
        }
    }

/** GET /islands/contacts: the people who share an island with the user. */
suspend fun loadContacts(userId: String): ContactsResult = withContext(Dispatchers.IO) {
    val json = backendGet("/islands/contacts?user_id=${enc(userId)}")
    // Any non-ok reply is reported as NetworkError here, as in loadMyIslands.
    if (json == null || !json.optBoolean("ok", false)) return@withContext ContactsResult.NetworkError
    ContactsResult.Loaded(
        json.objects("contacts").map { c ->
            val islands = c.optJSONArray("islands")
            Contact(
                userId = c.optString("user_id"),
                handle = c.optStringOrNull("handle"),
                islands = (0 until (islands?.length() ?: 0)).map { islands!!.getString(it) },
            )
        },
    )
}

/**
 * Turns a nod Failure reason into UI text; any other reason is embedded as is, e.g. "rate limited"
 * becomes "Couldn't nod (rate limited)."
 */
fun friendlyNodReason(reason: String): String = when (reason) {
    "not a member" -> "Only members of this island can nod."
    "no such handle" -> "No member with that handle."
    "already a member" -> "They're already in this island."
    "already pending" -> "They're already waiting to be nodded on."
    "already nodded" -> "You've already nodded for them."
    "not pending" -> "They're not waiting to be nodded on."
    "cannot nod yourself" -> "You can't nod yourself on."
    "no such island" -> "This island couldn't be found."
    else -> "Couldn't nod ($reason)."
}

/**
 * Turns a rule or create Failure reason into UI text, with the raw reason kept for unknown cases.
 */
fun friendlyEditReason(reason: String): String = when (reason) {
    "only the founder can change the rule" -> "Only the founder can change the nod rule."
    "invalid rule" -> "Pick at least 1 nod, or a percentage from 1 to 100."
    "name required" -> "Give your island a name."
    "unknown type" -> "Pick a type for your island."
    else -> "Couldn't save that ($reason)."
}

/** GroupType's label for a type's name; an unknown name is shown as it is. */
fun groupTypeLabel(type: String): String = GroupType.entries.firstOrNull { it.name == type }?.label ?: type

/** The nod rule as a phrase, e.g. "2 members must nod" or "50% of members must nod". */
fun nodRuleText(kind: String, value: Int): String =
    if (kind == "PERCENT") "$value% of members must nod"
    else "$value ${if (value == 1) "member" else "members"} must nod"

/**
 * Shared by nodOnHandle and nodPending, which differ only in path. A missing "admitted" reads as
 * false, and a missing nods or required reads as 0.
 */
private suspend fun nodPost(path: String, islandId: String, userId: String?, handle: String): NodActionResult =
    withContext(Dispatchers.IO) {
        val json = backendPost(path, mapOf("island_id" to islandId, "user_id" to userId, "handle" to handle))
        when {
            json == null -> NodActionResult.NetworkError
            json.optBoolean("ok", false) ->
                NodActionResult.Success(json.optBoolean("admitted", false), json.optInt("nods"), json.optInt("required"))
            json.has("ok") -> NodActionResult.Failure(json.optString("reason", "unknown"))
            else -> NodActionResult.NetworkError
        }
    }

/**
 * Shared by loadMyIsland and loadIslandDetail. Optional ids and handles come through
 * optStringOrNull, so an absent founder or referrer is null rather than a string.
 */
private fun islandDetail(o: JSONObject): IslandDetail = IslandDetail(
    id = o.optString("id"),
    name = o.optString("name"),
    type = o.optString("type"),
    status = o.optString("status"),
    founderUserId = o.optStringOrNull("founder_user_id"),
    thresholdKind = o.optString("threshold_kind"),
    thresholdValue = o.optInt("threshold_value"),
    memberCount = o.optInt("member_count"),
    requiredNods = o.optInt("required_nods"),
    members = o.objects("members").map { m ->
        val nodders = m.optJSONArray("nodders")
        IslandMember(
            userId = m.optString("user_id"),
            handle = m.optStringOrNull("handle"),
            role = m.optString("role"),
            referrerUserId = m.optStringOrNull("referrer_user_id"),
            referrerHandle = m.optStringOrNull("referrer_handle"),
            nodders = (0 until (nodders?.length() ?: 0)).map { nodders!!.getString(it) },
        )
    },
    pending = o.objects("pending").map {
        // A candidate's handle and referrer handle stay null when the server omits them or sends
        // JSON null.
        PendingCandidate(it.optStringOrNull("handle"), it.optStringOrNull("referrer_handle"), it.optInt("nods"), it.optInt("required"))
    },
)

/**
 * Gives null for an absent key or a JSON null. Plain optString would return a non-null string in
 * both cases.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
