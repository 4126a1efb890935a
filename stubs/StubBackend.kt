// Stand-in for the NoddedOn backend (auth, vouchers, islands, events, messages, profiles, invites),
// used by tests and the run command; not shipped in the app. All state is in memory.
package stream.truthpower.noddedon.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StubBackend {
    private class User(val id: String, val email: String, val password: String, val handle: String) {
        var paidThrough: Instant? = null
        var bio = ""
        val friendInputs = LinkedHashMap<String, String>() // author user id -> body
        val blocked = HashSet<String>()                     // user ids this user blocked
    }

    private class Voucher(val paid: Boolean) { var ownerId: String? = null }

    private class Member(val userId: String, val role: String, val referrerId: String?, val nodders: List<String>, val seq: Long)

    private class Candidate(val userId: String, val referrerId: String, val seq: Long) { val nodders = mutableListOf<String>() }

    private class Island(
        val id: String, val name: String, val type: String, val status: String, val founderId: String,
        var kind: String, var value: Int,
    ) {
        val members = LinkedHashMap<String, Member>()      // join order
        val pending = LinkedHashMap<String, Candidate>()   // by candidate user id
    }

    private class Event(
        val id: String, val islandId: String, val creatorId: String, val kind: String, val startsAt: String?,
        val whereKind: String, val whereValue: String, val note: String,
    ) {
        var cancelled = false
        val going = LinkedHashSet<String>()
    }

    private class Message(val id: Long, val fromId: String, val toId: String, val body: String, val at: Instant) { var read = false }

    private class Invite(val islandId: String, val referrerId: String, val candidateId: String)

    private class Report(val reporterId: String, val reportedId: String, val reason: String, val context: String)

    private class Req(private val query: Map<String, String>, private val body: JSONObject) {
        /** A query parameter or body value as text ("" when missing or JSON null). */
        fun s(key: String): String =
            query[key] ?: if (body.has(key) && !body.isNull(key)) body.optString(key) else ""
        fun t(key: String): String = s(key).trim()
        fun long(key: String): Long? = t(key).let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
    }

    private val TYPES = listOf(
        "HOBBY_INTEREST", "SPORTS_ACTIVITY", "FAITH_SPIRITUAL", "SUPPORT_WELLBEING", "SOCIAL_FRIENDSHIP",
        "PROFESSIONAL_NETWORKING", "LEARNING_SKILLS", "FAMILY_PARENTING", "CREATIVE_ARTS", "FAN_CLUB", "OTHER",
    )
    private val GATED = setOf("FAN_CLUB", "OTHER")
    private val HANDLE = Regex("[a-z0-9_]{3,20}")
    private const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var seq = 0L // one counter for ids and join order
    private val users = LinkedHashMap<String, User>()
    private val vouchers = LinkedHashMap<String, Voucher>()
    private val paidTokens = HashSet<String>()
    private val tokenCodes = HashMap<String, String>()
    private val islands = LinkedHashMap<String, Island>()
    private val invites = ArrayList<Invite>()
    private val events = LinkedHashMap<String, Event>()
    private val messages = ArrayList<Message>() // id order
    private val reports = ArrayList<Report>()

    /** Starts the server on the loopback address; later calls do nothing. */
    fun start(port: Int) {
        synchronized(lock) {
            if (server != null) return
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            s.createContext("/") { ex -> handle(ex) }
            s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
            s.start()
            server = s
        }
    }

    fun reset() {
        synchronized(lock) {
            seq = 0
            users.clear(); vouchers.clear(); paidTokens.clear(); tokenCodes.clear(); islands.clear()
            invites.clear(); events.clear(); messages.clear(); reports.clear()
        }
    }

    /** A new paid or unpaid voucher, unclaimed. */
    fun issueVoucher(paid: Boolean): String = synchronized(lock) { newVoucher(paid) }

    /** Lets /vouchers/gplay/verify accept this purchase token. */
    fun markPurchasePaid(purchaseToken: String) {
        synchronized(lock) { paidTokens += purchaseToken }
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            val (status, json) = try {
                val req = Req(parseQuery(ex.requestURI.rawQuery), parseBody(ex))
                synchronized(lock) { route(ex.requestMethod.uppercase(), ex.requestURI.path, req) }
            } catch (e: JSONException) {
                400 to fail("bad request")
            } catch (e: Exception) {
                500 to fail("server error")
            }
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            val i = part.indexOf('=')
            val k = if (i < 0) part else part.substring(0, i)
            val v = if (i < 0) "" else part.substring(i + 1)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun parseBody(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun route(method: String, path: String, r: Req): Pair<Int, JSONObject> {
        val out: JSONObject? = when ("$method $path") {
            "POST /auth/register" -> register(r)
            "POST /auth/login" -> login(r)
            "GET /vouchers/validate" -> validate(r)
            "GET /vouchers/membership" -> membership(r)
            "POST /vouchers/claim" -> claim(r)
            "POST /vouchers/gplay/verify" -> gplayVerify(r)
            "GET /islands/mine" -> myIslands(r)
            "GET /islands/my-island" -> myIsland(r)
            "POST /islands/create" -> createIsland(r)
            "GET /islands/detail" -> islands[r.t("island_id")]?.let { ok().put("island", detail(it)) } ?: fail("not found")
            "POST /islands/nod-on" -> nodOn(r)
            "POST /islands/nod" -> nod(r)
            "POST /islands/rule" -> rule(r)
            "GET /islands/contacts" -> contacts(r)
            "GET /events/list" -> listEvents(r)
            "POST /events/create" -> createEvent(r)
            "POST /events/rsvp" -> rsvp(r)
            "GET /messages/threads" -> threads(r)
            "GET /messages/thread" -> thread(r)
            "POST /messages/send" -> send(r)
            "POST /messages/delete" -> deleteMessage(r)
            "POST /messages/block" -> block(r, true)
            "POST /messages/unblock" -> block(r, false)
            "POST /reports/create" -> report(r)
            "GET /profiles/lookup" -> profile(r)
            "POST /profiles/bio" -> bio(r)
            "POST /profiles/friend-input" -> friendInput(r)
            "GET /profiles/handle" -> ok().put("handle", nul(users[r.t("user_id")]?.handle))
            "GET /invites/mine" -> myInvites(r)
            else ->
                if (method == "POST" && path.startsWith("/events/") && path.endsWith("/cancel")) {
                    cancelEvent(path.removePrefix("/events/").removeSuffix("/cancel"), r)
                } else null
        }
        return if (out == null) 404 to fail("not found") else 200 to out
    }

    // ---- helpers ----

    private fun ok(): JSONObject = JSONObject().put("ok", true)
    private fun fail(reason: String): JSONObject = JSONObject().put("ok", false).put("reason", reason)
    private fun nul(v: Any?): Any = v ?: JSONObject.NULL
    private fun arr(items: Iterable<Any>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }
    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private fun iso(i: Instant?): Any = nul(i?.toString())
    private fun handleOf(userId: String?): Any = nul(userId?.let { users[it]?.handle })
    private fun handles(ids: Iterable<String>): List<String> = ids.mapNotNull { users[it]?.handle }
    private fun norm(handle: String): String = handle.trim().removePrefix("@").lowercase()
    private fun userByHandle(raw: String): User? = norm(raw).let { h -> users.values.firstOrNull { it.handle == h } }
    private fun shareIsland(a: String, b: String): Boolean = islands.values.any { a in it.members && b in it.members }

    private fun newVoucher(paid: Boolean): String {
        var code: String
        do {
            code = "NODD-" + (1..3).joinToString("-") {
                (1..4).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
            }
        } while (code in vouchers)
        vouchers[code] = Voucher(paid)
        return code
    }

    private fun ruleValid(kind: String, value: Long?): Boolean = value != null && when (kind) {
        "COUNT" -> value in 1L..Int.MAX_VALUE.toLong()
        "PERCENT" -> value in 1L..100L
        else -> false
    }

    /** COUNT: min(value, members); PERCENT: ceil(members * value / 100); at least 1. */
    private fun required(i: Island): Int {
        val count = i.members.size
        val n = if (i.kind == "PERCENT") (count * i.value + 99) / 100 else minOf(i.value, count)
        return maxOf(1, n)
    }

    // ---- auth ----

    private fun register(r: Req): JSONObject {
        val email = r.t("email").lowercase()
        val password = r.s("password")
        val handle = norm(r.s("handle"))
        if (email.isEmpty()) return fail("email required")
        if (password.length < 6) return fail("password too short")
        if (!HANDLE.matches(handle)) return fail("invalid handle")
        if (users.values.any { it.email == email }) return fail("email taken")
        if (userByHandle(handle) != null) return fail("handle taken")
        val u = User("u${++seq}", email, password, handle)
        users[u.id] = u
        return ok().put("user_id", u.id).put("handle", u.handle)
    }

    private fun login(r: Req): JSONObject {
        val email = r.t("email").lowercase()
        val u = users.values.firstOrNull { it.email == email && it.password == r.s("password") }
            ?: return fail("wrong email or password")
        return ok().put("user_id", u.id).put("email", u.email).put("handle", u.handle)
    }

    // ---- vouchers ----

    private fun validate(r: Req): JSONObject {
        fun invalid(reason: String) = JSONObject().put("valid", false).put("reason", reason)
        val v = vouchers[r.t("code").uppercase()] ?: return invalid("not found")
        if (!v.paid) return invalid("unpaid")
        val paidThrough = v.ownerId?.let { users[it]?.paidThrough }
        if (paidThrough != null && !paidThrough.isAfter(now())) return invalid("expired")
        return JSONObject().put("valid", true).put("expires_at", iso(paidThrough))
    }

    private fun membership(r: Req): JSONObject {
        val u = users[r.t("user_id")] ?: return fail("no such user")
        return ok().put("active", u.paidThrough?.isAfter(now()) == true).put("paid_through", iso(u.paidThrough))
    }

    private fun claim(r: Req): JSONObject {
        val v = vouchers[r.t("code").uppercase()] ?: return fail("not found")
        if (!v.paid) return fail("unpaid")
        val u = users[r.t("user_id")] ?: return fail("no such user")
        val owner = v.ownerId
        if (owner != null && owner != u.id) return fail("already claimed by another account")
        if (owner == null) {
            // First claim: bind it and add a month from now or from the current paid-through, whichever is later.
            v.ownerId = u.id
            val now = now()
            val base = u.paidThrough?.takeIf { it.isAfter(now) } ?: now
            u.paidThrough = base.atZone(ZoneOffset.UTC).plusMonths(1).toInstant()
        }
        return ok().put("paid_through", iso(u.paidThrough))
    }

    private fun gplayVerify(r: Req): JSONObject {
        val token = r.s("purchase_token")
        if (token !in paidTokens) return fail("unpaid")
        val code = tokenCodes.getOrPut(token) { newVoucher(true) }
        return ok().put("code", code).put("expires_at", JSONObject.NULL)
    }

    // ---- islands ----

    private fun detail(i: Island): JSONObject {
        val req = required(i)
        return JSONObject().put("id", i.id).put("name", i.name).put("type", i.type).put("status", i.status)
            .put("founder_user_id", i.founderId).put("threshold_kind", i.kind).put("threshold_value", i.value)
            .put("member_count", i.members.size).put("required_nods", req)
            .put("members", arr(i.members.values.map { m ->
                JSONObject().put("user_id", m.userId).put("handle", handleOf(m.userId)).put("role", m.role)
                    .put("referrer_user_id", nul(m.referrerId)).put("referrer_handle", handleOf(m.referrerId))
                    .put("nodders", arr(handles(m.nodders)))
            }))
            .put("pending", arr(i.pending.values.map { c ->
                JSONObject().put("handle", handleOf(c.userId)).put("referrer_handle", handleOf(c.referrerId))
                    .put("nods", c.nodders.size).put("required", req)
            }))
    }

    /** The user's islands with their membership, by join order. */
    private fun memberships(userId: String): List<Pair<Island, Member>> =
        islands.values.mapNotNull { i -> i.members[userId]?.let { i to it } }.sortedBy { it.second.seq }

    private fun myIslands(r: Req): JSONObject {
        val uid = r.t("user_id")
        val pending = islands.values.mapNotNull { i -> i.pending[uid]?.let { i to it } }.sortedBy { it.second.seq }
        return ok()
            .put("islands", arr(memberships(uid).map { (i, m) ->
                JSONObject().put("id", i.id).put("name", i.name).put("type", i.type).put("status", i.status).put("role", m.role)
            }))
            .put("pending", arr(pending.map { (i, c) ->
                JSONObject().put("island_id", i.id).put("name", i.name).put("type", i.type)
                    .put("nods", c.nodders.size).put("required", required(i))
            }))
    }

    private fun myIsland(r: Req): JSONObject =
        ok().put("island", nul(memberships(r.t("user_id")).firstOrNull()?.let { detail(it.first) }))

    private fun createIsland(r: Req): JSONObject {
        val name = r.t("name")
        val type = r.t("type").uppercase()
        val kind = r.t("threshold_kind").uppercase()
        val value = r.long("threshold_value")
        if (name.isEmpty()) return fail("name required")
        if (type !in TYPES) return fail("unknown type")
        if (!ruleValid(kind, value)) return fail("invalid rule")
        val founder = users[r.t("founder_user_id")] ?: return fail("no such user")
        val status = if (type in GATED) "pending_approval" else "active"
        val i = Island("i${++seq}", name, type, status, founder.id, kind, value!!.toInt())
        i.members[founder.id] = Member(founder.id, "founder", null, emptyList(), ++seq)
        islands[i.id] = i
        return ok().put("island_id", i.id).put("status", i.status)
    }

    /** Admits the candidate once their nods reach the current requirement. */
    private fun nodReply(i: Island, c: Candidate): JSONObject {
        val req = required(i)
        val admitted = c.nodders.size >= req
        if (admitted) {
            i.pending.remove(c.userId)
            i.members[c.userId] = Member(c.userId, "member", c.referrerId, c.nodders.toList(), ++seq)
        }
        return ok().put("admitted", admitted).put("nods", c.nodders.size).put("required", req)
    }

    private fun nodOn(r: Req): JSONObject {
        val i = islands[r.t("island_id")] ?: return fail("no such island")
        val uid = r.t("user_id")
        if (uid !in i.members) return fail("not a member")
        val target = userByHandle(r.s("handle")) ?: return fail("no such handle")
        if (target.id == uid) return fail("cannot nod yourself")
        if (target.id in i.members) return fail("already a member")
        if (target.id in i.pending) return fail("already pending")
        val c = Candidate(target.id, uid, ++seq)
        c.nodders += uid
        i.pending[target.id] = c
        invites += Invite(i.id, uid, target.id)
        return nodReply(i, c)
    }

    private fun nod(r: Req): JSONObject {
        val i = islands[r.t("island_id")] ?: return fail("no such island")
        val uid = r.t("user_id")
        if (uid !in i.members) return fail("not a member")
        val c = userByHandle(r.s("handle"))?.let { i.pending[it.id] } ?: return fail("not pending")
        if (uid in c.nodders) return fail("already nodded")
        c.nodders += uid
        return nodReply(i, c)
    }

    private fun rule(r: Req): JSONObject {
        val i = islands[r.t("island_id")] ?: return fail("no such island")
        if (r.t("user_id") != i.founderId) return fail("only the founder can change the rule")
        val kind = r.t("kind").uppercase()
        val value = r.long("value")
        if (!ruleValid(kind, value)) return fail("invalid rule")
        i.kind = kind
        i.value = value!!.toInt()
        return ok()
    }

    private fun contacts(r: Req): JSONObject {
        val uid = r.t("user_id")
        val byUser = LinkedHashMap<String, MutableList<String>>()
        for ((i, _) in memberships(uid)) {
            for (other in i.members.keys) {
                if (other != uid) byUser.getOrPut(other) { mutableListOf() }.add(i.name)
            }
        }
        return ok().put("contacts", arr(byUser.map { (id, names) ->
            JSONObject().put("user_id", id).put("handle", handleOf(id)).put("islands", arr(names))
        }))
    }

    // ---- events ----

    private fun listEvents(r: Req): JSONObject {
        val i = islands[r.t("island_id")] ?: return fail("no such island")
        val uid = r.t("user_id")
        return ok().put("events", arr(events.values.filter { it.islandId == i.id }.map { e ->
            JSONObject().put("id", e.id).put("kind", e.kind).put("starts_at", nul(e.startsAt))
                .put("where_kind", e.whereKind).put("where_value", e.whereValue).put("note", e.note)
                .put("creator_handle", handleOf(e.creatorId)).put("cancelled", e.cancelled)
                .put("is_creator", e.creatorId == uid).put("going_count", e.going.size)
                .put("going_handles", arr(handles(e.going))).put("going", uid in e.going)
        }))
    }

    private fun createEvent(r: Req): JSONObject {
        val i = islands[r.t("island_id")]
        val uid = r.t("creator_user_id")
        if (i == null || uid !in i.members) return fail("not a member")
        val kind = r.t("kind").uppercase()
        if (kind != "NOW" && kind != "SCHEDULED") return fail("invalid kind")
        val whereValue = r.t("where_value")
        if (whereValue.isEmpty()) return fail("where_value required")
        val startsAt = r.t("starts_at").ifEmpty { null }
        if (kind == "SCHEDULED") {
            if (uid != i.founderId) return fail("only the founder can schedule events")
            if (startsAt == null) return fail("starts_at required for a scheduled event")
        }
        val e = Event(
            "e${++seq}", i.id, uid, kind, startsAt ?: now().toString(),
            r.t("where_kind").uppercase().ifEmpty { "PLACE" }, whereValue, r.t("note"),
        )
        events[e.id] = e
        return ok().put("event_id", e.id)
    }

    private fun cancelEvent(id: String, r: Req): JSONObject {
        val e = events[id] ?: return fail("not found")
        if (r.t("user_id") != e.creatorId) return fail("only the creator can cancel")
        e.cancelled = true
        return ok()
    }

    private fun rsvp(r: Req): JSONObject {
        val e = events[r.t("event_id")] ?: return fail("not found")
        val uid = r.t("user_id")
        if (islands[e.islandId]?.members?.containsKey(uid) != true) return fail("not a member")
        if (e.cancelled) return fail("cancelled")
        if (!e.going.remove(uid)) e.going += uid
        return ok().put("going", uid in e.going).put("going_count", e.going.size)
    }

    // ---- messages and reports ----

    private fun threads(r: Req): JSONObject {
        val u = users[r.t("user_id")] ?: return fail("no such user")
        val byOther = LinkedHashMap<String, MutableList<Message>>()
        for (m in messages) {
            val other = when (u.id) {
                m.fromId -> m.toId
                m.toId -> m.fromId
                else -> continue
            }
            byOther.getOrPut(other) { mutableListOf() }.add(m)
        }
        val newestFirst = byOther.entries.sortedByDescending { it.value.last().id }
        return ok()
            .put("threads", arr(newestFirst.map { (other, ms) ->
                val last = ms.last()
                JSONObject().put("handle", handleOf(other)).put("user_id", other).put("last_body", last.body)
                    .put("last_at", last.at.toString()).put("last_from_me", last.fromId == u.id)
                    .put("unread", ms.count { it.toId == u.id && !it.read })
            }))
            .put("message_count", messages.count { it.fromId == u.id })
            .put("cap", 30)
    }

    private fun thread(r: Req): JSONObject {
        val u = users[r.t("user_id")] ?: return fail("no such user")
        val o = userByHandle(r.s("with_handle")) ?: return fail("no such handle")
        val ms = messages.filter { (it.fromId == u.id && it.toId == o.id) || (it.fromId == o.id && it.toId == u.id) }
        ms.filter { it.toId == u.id }.forEach { it.read = true }
        return ok().put("handle", o.handle).put("user_id", o.id)
            .put("blocked", o.id in u.blocked || u.id in o.blocked).put("i_blocked", o.id in u.blocked)
            .put("messages", arr(ms.map {
                JSONObject().put("id", it.id).put("from_me", it.fromId == u.id).put("body", it.body)
                    .put("created_at", it.at.toString())
            }))
    }

    private fun send(r: Req): JSONObject {
        val u = users[r.t("sender_user_id")] ?: return fail("no such user")
        val o = userByHandle(r.s("recipient_handle")) ?: return fail("no such handle")
        if (o.id == u.id) return fail("cannot message yourself")
        if (o.id in u.blocked || u.id in o.blocked) return fail("blocked")
        if (!shareIsland(u.id, o.id)) return fail("you can only message someone you share an island with")
        val body = r.t("body")
        if (body.isEmpty()) return fail("message required")
        val m = Message(++seq, u.id, o.id, body, now())
        messages += m
        return ok().put("message_id", m.id)
    }

    private fun deleteMessage(r: Req): JSONObject {
        val id = r.long("message_id")
        val uid = r.t("user_id")
        val m = messages.firstOrNull { it.id == id && it.fromId == uid } ?: return fail("not found")
        messages.remove(m)
        return ok()
    }

    private fun block(r: Req, on: Boolean): JSONObject {
        val u = users[r.t("user_id")] ?: return fail("no such user")
        val o = userByHandle(r.s("handle")) ?: return fail("no such handle")
        if (on) u.blocked.add(o.id) else u.blocked.remove(o.id)
        return ok()
    }

    private fun report(r: Req): JSONObject {
        val u = users[r.t("reporter_user_id")] ?: return fail("no such user")
        val o = userByHandle(r.s("reported_handle")) ?: return fail("no such handle")
        reports += Report(u.id, o.id, r.t("reason"), r.t("context"))
        return ok()
    }

    // ---- profiles and invites ----

    private fun profile(r: Req): JSONObject {
        val u = users[r.t("user_id")] ?: return fail("no such user")
        return ok().put("user_id", u.id).put("handle", u.handle).put("bio", u.bio)
            .put("friend_inputs", arr(u.friendInputs.map { (author, body) ->
                JSONObject().put("author_user_id", author).put("author_handle", handleOf(author)).put("body", body)
            }))
    }

    private fun bio(r: Req): JSONObject {
        val u = users[r.t("user_id")] ?: return fail("no such user")
        u.bio = r.t("bio")
        return ok()
    }

    private fun friendInput(r: Req): JSONObject {
        val author = users[r.t("author_user_id")] ?: return fail("no such user")
        val subject = userByHandle(r.s("subject_handle")) ?: return fail("no such handle")
        // Only someone who brought the subject in (referrer or nodder) on some island may write.
        val noddedIn = islands.values.any { i ->
            i.members[subject.id]?.let { it.referrerId == author.id || author.id in it.nodders } == true
        }
        if (!noddedIn) return fail("you can only write about someone you nodded in")
        val body = r.t("body")
        if (body.isEmpty()) subject.friendInputs.remove(author.id) else subject.friendInputs[author.id] = body
        return ok()
    }

    private fun myInvites(r: Req): JSONObject {
        val uid = r.t("user_id")
        // One row per person nodded on; "joined" once admitted on any island they were nodded on to.
        val byCandidate = invites.filter { it.referrerId == uid }.groupBy { it.candidateId }
        return ok().put("invites", arr(byCandidate.map { (candidate, rows) ->
            val joined = rows.any { islands[it.islandId]?.members?.containsKey(candidate) == true }
            JSONObject().put("handle", handleOf(candidate)).put("status", if (joined) "joined" else "waiting")
                .put("reward_code", JSONObject.NULL)
        }))
    }
}
