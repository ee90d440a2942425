/*
 * Stand-in for the app's backend server (test scope). A JDK HttpServer on 127.0.0.1 keeps accounts,
 * workspaces, vehicles, documents, media, fuel, OBD history, chats and settings in memory and answers
 * every request GcApi makes from that state and the request. Point the app at it with the system
 * property gc.api.base=http://127.0.0.1:<port> (see GcHttp.apiBase).
 * The plan it serves is unpaid: a workspace holds at most FREE_VEHICLES vehicles; adding one more is
 * answered with 402, as GcHttp expects of a plan limit.
 * This file: server, routing, JSON, sign-in (password, Google id token, passkeys), workspace,
 * members, invites, devices, notification settings and drafts. Other areas: StubCar.kt,
 * StubDocuments.kt, StubChat.kt.
 */
package com.drarolix.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** A stored row; keys starting with "_" are internal and never sent. */
typealias Rec = MutableMap<String, Any?>

/** Vehicles a workspace on the unpaid plan may hold. */
const val FREE_VEHICLES = 2

/**
 * Sends each request to the first route whose method and path pattern match, and checks the bearer
 * token and workspace unless the route is public. It then runs the handler under one lock over
 * in-memory tables, so state lasts only as long as the process and no two handlers run at once.
 * Handlers return maps, lists, Raw or Sse. toJson drops every key that starts with "_", which
 * keeps owner and secret fields out of every answer. HttpError codes are sent as given, cast,
 * argument and null failures as 400, and anything else as 500, each with a detail field.
 */
class HttpError(val code: Int, msg: String) : Exception(msg)

fun fail(code: Int, msg: String): Nothing = throw HttpError(code, msg)

/** A non-JSON answer. */
class Raw(val bytes: ByteArray, val mime: String)

/** A server-sent event stream: events written one by one until the end or a stop of [id]. */
class Sse(val id: String, val events: List<Pair<String, Map<String, Any?>>>, val onEnd: (sentDeltas: String) -> Unit)

class StubBackend {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    internal val lock = Any()
    private val tables = HashMap<String, MutableList<Rec>>()
    internal val tokens = HashMap<String, String>()
    internal val stopped: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var seq = 0

    internal class Route(val method: String, val re: Regex, val public: Boolean, val h: Call.() -> Any?)
    private val routes = ArrayList<Route>()

    init {
        accountRoutes()
        carRoutes()
        documentRoutes()
        chatRoutes()
        fuelNetworkRoutes()
    }

    /** Starts on [port] of 127.0.0.1 (0 = a free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    internal fun on(method: String, path: String, public: Boolean = false, h: Call.() -> Any?) {
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), public, h)
    }

    internal fun tab(name: String): MutableList<Rec> = tables.getOrPut(name) { mutableListOf() }

    internal fun newId(prefix: String) = "$prefix${++seq}"

    /** Inserts a row with a fresh id and creation time. */
    internal fun add(table: String, vararg kv: Pair<String, Any?>): Rec =
        mutableMapOf<String, Any?>("id" to newId(table.take(3) + "_"), "created_at" to now()).apply { putAll(kv) }
            .also { tab(table) += it }

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val (route, m) = routes.firstNotNullOfOrNull { r ->
                if (r.method == ex.requestMethod) r.re.matchEntire(path)?.let { r to it } else null
            } ?: fail(404, "no route ${ex.requestMethod} $path")
            val call = Call(this, ex, m.groupValues.drop(1))
            val out = synchronized(lock) {
                if (!route.public) call.auth()
                route.h(call)
            }
            when (out) {
                is Raw -> send(ex, 200, out.mime, out.bytes)
                is Sse -> stream(ex, out)
                else -> send(ex, 200, "application/json", toJson(out).toString().toByteArray())
            }
        } catch (e: HttpError) {
            send(ex, e.code, "application/json", toJson(mapOf("detail" to e.message)).toString().toByteArray())
        } catch (e: Exception) {
            // Unreadable bodies and wrong value types are the client's fault.
            val bad = e is ClassCastException || e is IllegalArgumentException || e is NullPointerException
            send(ex, if (bad) 400 else 500, "application/json", toJson(mapOf("detail" to e.toString())).toString().toByteArray())
        }
    }

    private fun send(ex: HttpExchange, code: Int, mime: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", mime)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Writes the events as they come, a little apart, so a stop request can cut the answer short. */
    private fun stream(ex: HttpExchange, s: Sse) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val sent = StringBuilder()
        val out = ex.responseBody
        try {
            for ((event, data) in s.events) {
                if (s.id in stopped) break
                out.write("event: $event\ndata: ${toJson(data)}\n\n".toByteArray())
                out.flush()
                if (event == "delta") sent.append(data["content"])
                Thread.sleep(if (event == "delta") 15 else 5)
            }
        } finally {
            // Stored before the stream closes, so the client's next read sees the answer.
            synchronized(lock) { s.onEnd(sent.toString()) }
            out.close()
        }
    }
}

/** One request: path parameters, query, body, and the caller's user and workspace. */
class Call(val b: StubBackend, val ex: HttpExchange, val params: List<String>) {
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
    val bytes: ByteArray = ex.requestBody.readBytes()
    val mime: String = ex.requestHeaders.getFirst("Content-Type")?.substringBefore(';')?.trim() ?: "application/octet-stream"
    @Suppress("UNCHECKED_CAST")
    val body: Map<String, Any?> by lazy {
        if (bytes.isEmpty()) emptyMap() else fromJson(Json.parseToJsonElement(bytes.decodeToString())) as Map<String, Any?>
    }
    var user: Rec? = null
    var ws: Rec? = null

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    fun p(i: Int = 0) = params[i]
    fun s(k: String) = body[k] as String?
    fun n(k: String) = (body[k] as Number?)?.toDouble()
    fun req(k: String) = s(k)?.takeIf { it.isNotBlank() } ?: fail(422, "$k required")
    fun header(k: String): String? = ex.requestHeaders.getFirst(k)

    val me: Rec get() = user ?: fail(401, "not signed in")
    val wsId: String get() = ws?.s("id") ?: fail(403, "no workspace")
    val role: String get() = b.tab("members").find { it["_ws"] == wsId && it["user_id"] == me["id"] }?.s("role") ?: "viewer"

    /** The bearer token's user, and the workspace named by X-Workspace-Id or else the first one. */
    fun auth() {
        val token = header("Authorization")?.removePrefix("Bearer ")?.trim()
        user = b.tab("users").find { it["id"] == b.tokens[token] } ?: fail(401, "bad token")
        val mine = b.tab("members").filter { it["user_id"] == me["id"] }
        val wanted = header("X-Workspace-Id")
        val m = if (wanted != null) mine.find { it["_ws"] == wanted } ?: fail(403, "not a member of $wanted") else mine.firstOrNull()
        ws = m?.let { mm -> b.tab("workspaces").find { it["id"] == mm["_ws"] } }
    }

    fun rows(t: String) = b.tab(t).filter { it["_ws"] == wsId }
    fun row(t: String, id: String) = rows(t).find { it["id"] == id } ?: fail(404, "$t $id")
    fun add(t: String, vararg kv: Pair<String, Any?>) = b.add(t, "_ws" to wsId, *kv)
    fun del(t: String, id: String) = b.tab(t).remove(row(t, id))

    /** Keeps the keys of the body that [keys] allows. */
    fun patch(r: Rec, vararg keys: String): Rec = r.also { keys.forEach { k -> if (body.containsKey(k)) r[k] = body[k] } }

    /** A notification for [userId] when its preference [pref] is on. */
    fun notify(userId: Any?, kind: String, title: String, text: String, pref: String? = null) {
        if (pref != null && b.prefs(userId)[pref] == false) return
        b.add("notifications", "_user" to userId, "title" to title, "body" to text, "status" to "unread", "kind" to kind)
    }
}

fun Rec.s(k: String) = this[k] as? String
fun Rec.d(k: String): Double? = (this[k] as? Number)?.toDouble() ?: (this[k] as? String)?.toDoubleOrNull()
fun Rec.l(k: String): Long? = d(k)?.toLong()

fun now(): String = Instant.now().toString()
fun today(): java.time.LocalDate = java.time.LocalDate.now()
fun money(x: Double) = "%.2f".format(java.util.Locale.ROOT, x)
fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
fun unb64url(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trimEnd('='))

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filterNot { it.key.toString().startsWith("_") }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

fun fromJson(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonObject -> e.mapValuesTo(LinkedHashMap()) { fromJson(it.value) }
    is JsonArray -> e.map(::fromJson)
    is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
}

internal fun StubBackend.prefs(userId: Any?): Rec = tab("prefs").find { it["_user"] == userId } ?: add(
    "prefs", "_user" to userId, "push_enabled" to true, "email_enabled" to true, "maintenance_reminders_enabled" to true,
    "receipt_updates_enabled" to true, "billing_alerts_enabled" to true, "marketing_consent" to false,
    "deadline_reminders_enabled" to true,
).also { it.remove("id"); it.remove("created_at") }

private fun hash(userId: Any?, password: String) = sha256("$userId:$password".toByteArray())

/** Creates a user; a pending invite for the email makes them a member there, else they get their own workspace. */
private fun Call.newUser(email: String, fullName: String?, password: String?): Rec {
    if (b.tab("users").any { it["email"] == email }) fail(409, "email taken")
    val u = b.add("users", "email" to email, "full_name" to fullName)
    u["_pw"] = password?.let { hash(u["id"], it) }
    val invite = b.tab("invites").find { it["email"] == email && it["status"] == "pending" }
    if (invite != null) {
        invite["status"] = "accepted"
        b.add("members", "_ws" to invite["_ws"], "user_id" to u["id"], "role" to invite["role"])
    } else {
        val w = b.add("workspaces", "name" to (fullName ?: email.substringBefore('@')), "slug" to email.substringBefore('@'), "active_vehicle_id" to null)
        b.add("members", "_ws" to w["id"], "user_id" to u["id"], "role" to "owner")
    }
    return u
}

/** Issues a token for [u] and records the calling device. */
private fun Call.session(u: Rec): Map<String, Any?> {
    // A token here is a random key in the in-memory tokens map and has no expiry.
    val token = b64url(MessageDigest.getInstance("SHA-256").digest("${u["id"]}:${System.nanoTime()}:${Math.random()}".toByteArray()))
    b.tokens[token] = u["id"] as String
    val ua = header("User-Agent") ?: "unknown"
    val android = ua.contains("okhttp", true) || ua.contains("android", true)
    val d = b.tab("devices").find { it["_user"] == u["id"] && it["label"] == ua }
        ?: b.add("devices", "_user" to u["id"], "label" to ua,
            "platform" to if (android) "android" else "web", "provider" to if (android) "fcm" else "webpush",
            "app_version" to Regex("""DraroLix/([\w.]+)""").find(ua)?.groupValues?.get(1))
    d["last_seen_at"] = now()
    // Invites still pending for the email are taken up at sign-in: the account joins those workspaces too.
    b.tab("invites").filter { it["email"] == u["email"] && it["status"] == "pending" }.forEach {
        it["status"] = "accepted"
        b.add("members", "_ws" to it["_ws"], "user_id" to u["id"], "role" to it["role"])
    }
    return mapOf("access_token" to token, "token_type" to "bearer")
}

/** Checks a WebAuthn client response against the challenge kept under [state]. */
@Suppress("UNCHECKED_CAST")
private fun Call.checkCeremony(state: String, type: String): Map<String, Any?> {
    val ch = b.tab("challenges").find { it["id"] == state && it["type"] == type } ?: fail(401, "unknown state")
    b.tab("challenges").remove(ch)
    val resp = body["response"] as? Map<String, Any?> ?: fail(400, "response required")
    val inner = resp["response"] as? Map<String, Any?> ?: fail(400, "response.response required")
    // Only the client data's type and challenge are compared. A WebAuthn relying party, as the
    // standard describes it, also checks the origin, the authenticator data and the signature, and
    // this stub checks none of them and keeps no public key. Any response that carries the right
    // challenge and a known credential id passes.
    val client = fromJson(Json.parseToJsonElement(unb64url(inner["clientDataJSON"] as String).decodeToString())) as Map<String, Any?>
    if (client["type"] != type || client["challenge"] != ch["challenge"]) fail(401, "challenge mismatch")
    return resp + mapOf("_user" to ch["_user"])
}

private fun StubBackend.accountRoutes() {
    on("POST", "/api/auth/register", public = true) {
        val email = req("email").lowercase()
        if (req("password").length < 8) fail(422, "password too short")
        session(newUser(email, s("full_name"), req("password")))
    }
    on("POST", "/api/auth/login", public = true) {
        val u = b.tab("users").find { it["email"] == req("email").lowercase() }
        if (u == null || u["_pw"] != hash(u["id"], req("password"))) fail(401, "wrong email or password")
        session(u)
    }
    on("POST", "/api/auth/forgot-password", public = true) {
        // The answer is the same for unknown emails, so it tells nobody who has an account.
        b.tab("users").find { it["email"] == req("email").lowercase() }?.let { u ->
            u["_reset"] = b64url(sha256("${u["id"]}${System.nanoTime()}".toByteArray()).toByteArray()).take(24)
            // The reset code is stored, but no mail is sent; the in-app notification is its only
            // trace.
            notify(u["id"], "security", "Скидання пароля", "Посилання для нового пароля надіслано на ${u["email"]}.")
        }
        mapOf("status" to "sent")
    }
    on("POST", "/api/auth/google", public = true) {
        // header.payload.signature, the payload a base64url JSON object with sub, email and name.
        val parts = req("id_token").split('.')
        @Suppress("UNCHECKED_CAST")
        val claims = runCatching { fromJson(Json.parseToJsonElement(unb64url(parts[1]).decodeToString())) as Map<String, Any?> }
            .getOrNull()?.takeIf { parts.size == 3 } ?: fail(401, "malformed id token")
        val email = (claims["email"] as? String)?.lowercase() ?: fail(401, "id token without email")
        val sub = claims["sub"] as? String ?: fail(401, "id token without sub")
        val u = b.tab("users").find { it["email"] == email } ?: newUser(email, claims["name"] as? String, null)
        if (u["_google"] != null && u["_google"] != sub) fail(401, "another Google account")
        u["_google"] = sub
        session(u)
    }
    on("POST", "/api/auth/webauthn/login/begin", public = true) {
        val email = s("email")?.lowercase()
        val owner = email?.let { e -> b.tab("users").find { it["email"] == e } }
        val challenge = b64url(sha256("${System.nanoTime()}${Math.random()}".toByteArray()).toByteArray().copyOf(32))
        val st = b.add("challenges", "type" to "webauthn.get", "challenge" to challenge, "_user" to owner?.get("id"))
        val allow = b.tab("passkeys").filter { owner != null && it["_user"] == owner["id"] }.map { mapOf("type" to "public-key", "id" to it["id"]) }
        mapOf("options" to mapOf("challenge" to challenge, "rpId" to "127.0.0.1", "timeout" to 60000, "userVerification" to "preferred",
            "allowCredentials" to allow), "state" to st["id"])
    }
    on("POST", "/api/auth/webauthn/login/complete", public = true) {
        val resp = checkCeremony(req("state"), "webauthn.get")
        val key = b.tab("passkeys").find { it["id"] == resp["id"] } ?: fail(401, "unknown passkey")
        if (resp["_user"] != null && resp["_user"] != key["_user"]) fail(401, "passkey of another user")
        key["last_used_at"] = now()
        session(b.tab("users").first { it["id"] == key["_user"] })
    }
    on("POST", "/api/auth/webauthn/register/begin") {
        val challenge = b64url(sha256("${me["id"]}${System.nanoTime()}".toByteArray()).toByteArray().copyOf(32))
        val st = b.add("challenges", "type" to "webauthn.create", "challenge" to challenge, "_user" to me["id"])
        mapOf("options" to mapOf(
            "challenge" to challenge, "rp" to mapOf("id" to "127.0.0.1", "name" to "Autoloom"),
            "user" to mapOf("id" to b64url((me["id"] as String).toByteArray()), "name" to me["email"], "displayName" to (me["full_name"] ?: me["email"])),
            "pubKeyCredParams" to listOf(mapOf("type" to "public-key", "alg" to -7), mapOf("type" to "public-key", "alg" to -257)),
            "excludeCredentials" to b.tab("passkeys").filter { it["_user"] == me["id"] }.map { mapOf("type" to "public-key", "id" to it["id"]) },
            "authenticatorSelection" to mapOf("residentKey" to "preferred", "userVerification" to "preferred"),
        ), "state" to st["id"])
    }
    on("POST", "/api/auth/webauthn/register/complete") {
        val resp = checkCeremony(req("state"), "webauthn.create")
        if (resp["_user"] != me["id"]) fail(401, "state of another user")
        val id = resp["id"] as? String ?: fail(400, "credential id required")
        if (b.tab("passkeys").any { it["id"] == id }) fail(409, "passkey already registered")
        b.tab("passkeys") += mutableMapOf("id" to id, "_user" to me["id"], "nickname" to s("nickname"), "created_at" to now())
        mapOf("status" to "registered")
    }
    on("GET", "/api/auth/me") {
        // A user who has no workspace is reported with the role owner.
        mapOf("user" to me, "workspace" to ws, "membership" to mapOf("role" to (ws?.let { role } ?: "owner")))
    }
    on("PATCH", "/api/auth/me") { me.also { it["full_name"] = req("full_name").trim() } }
    on("GET", "/api/workspaces") {
        b.tab("members").filter { it["user_id"] == me["id"] }.map { m ->
            b.tab("workspaces").first { it["id"] == m["_ws"] }.let { w -> mapOf("id" to w["id"], "name" to w["name"], "slug" to w["slug"], "role" to m["role"]) }
        }
    }

    // Members and invites: owners and admins manage them.
    fun Call.manager() { if (role != "owner" && role != "admin") fail(403, "owners and admins only") }
    on("GET", "/api/workspace/members") { rows("members") }
    on("GET", "/api/workspace/invites") { rows("invites") }
    on("POST", "/api/workspace/invites") {
        manager()
        val email = req("email").lowercase()
        val r = s("role") ?: "member"
        if (r !in setOf("member", "admin", "viewer")) fail(422, "role $r")
        if (rows("members").any { m -> b.tab("users").any { it["id"] == m["user_id"] && it["email"] == email } }) fail(409, "already a member")
        if (rows("invites").any { it["email"] == email && it["status"] == "pending" }) fail(409, "already invited")
        add("invites", "email" to email, "role" to r, "status" to "pending", "token" to b64url(sha256("$email${System.nanoTime()}".toByteArray()).toByteArray()).take(22))
    }
    on("DELETE", "/api/workspace/invites/{id}") { manager(); row("invites", p()).also { it["status"] = "revoked" } }
    on("PATCH", "/api/workspace/members/{id}") {
        if (role != "owner") fail(403, "owners only")
        val m = row("members", p())
        val r = req("role")
        if (r !in setOf("owner", "admin", "member", "viewer")) fail(422, "role $r")
        if (m["role"] == "owner" && r != "owner" && rows("members").count { it["role"] == "owner" } == 1) fail(409, "the last owner stays")
        m.also { it["role"] = r }
    }
    on("DELETE", "/api/workspace/members/{id}") {
        manager()
        val m = row("members", p())
        if (m["role"] == "owner" && rows("members").count { it["role"] == "owner" } == 1) fail(409, "the last owner stays")
        b.tab("members").remove(m)
        mapOf("removed" to m["id"])
    }

    on("GET", "/api/devices") { b.tab("devices").filter { it["_user"] == me["id"] } }
    on("DELETE", "/api/devices/{id}") {
        b.tab("devices").removeIf { it["_user"] == me["id"] && it["id"] == p() } || fail(404, "device ${p()}")
        mapOf("removed" to p())
    }
    on("POST", "/api/devices/test") {
        val devices = b.tab("devices").filter { it["_user"] == me["id"] }
        if (b.prefs(me["id"])["push_enabled"] == false) fail(409, "push is off")
        // No push reaches any device; each device only adds a notification row for the caller.
        devices.forEach { notify(me["id"], "test", "Тест пристрою", "Пуш на ${it["label"]} (${it["platform"]}) дійшов.") }
        mapOf("sent" to devices.size)
    }

    on("GET", "/api/notifications") { b.tab("notifications").filter { it["_user"] == me["id"] }.reversed() }
    on("POST", "/api/notifications/{id}/read") {
        (b.tab("notifications").find { it["_user"] == me["id"] && it["id"] == p() } ?: fail(404, "notification ${p()}")).also { it["status"] = "read" }
    }
    on("POST", "/api/notifications/test") {
        val unread = b.tab("notifications").count { it["_user"] == me["id"] && it["status"] == "unread" }
        notify(me["id"], "test", "Тестове сповіщення", "Непрочитаних до цього: $unread.")
        mapOf("status" to "sent")
    }
    on("GET", "/api/notification-prefs") { b.prefs(me["id"]) }
    on("PATCH", "/api/notification-prefs") {
        val prefs = b.prefs(me["id"])
        body.forEach { (k, v) -> if (k !in prefs || v !is Boolean) fail(422, "unknown flag $k") else prefs[k] = v }
        prefs
    }

    on("GET", "/api/drafts") { rows("drafts") }
    on("DELETE", "/api/drafts/{kind}/{key}") {
        val d = rows("drafts").find { it["kind"] == p(0) && it["key"] == p(1) } ?: fail(404, "draft ${p(0)}/${p(1)}")
        b.tab("drafts").remove(d)
        mapOf("removed" to d["key"])
    }
}

/** Runs the stand-in on the port given as the first argument (default 8080) until the process ends. */
fun main(args: Array<String>) {
    val port = StubBackend().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in backend on http://127.0.0.1:$port — run the app with -Dgc.api.base=http://127.0.0.1:$port")
    Thread.currentThread().join()
}
