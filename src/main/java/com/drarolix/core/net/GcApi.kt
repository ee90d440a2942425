package com.drarolix.core.net

import com.drarolix.core.GcSession
import com.drarolix.core.model.B2bLeadDto
import com.drarolix.core.model.B2bLicenseDto
import com.drarolix.core.model.B2bPartnerDto
import com.drarolix.core.model.CatalogBrandDto
import com.drarolix.core.model.CatalogModelDto
import com.drarolix.core.model.ChatEvent
import com.drarolix.core.model.ChatMessageDto
import com.drarolix.core.model.ChatSummaryDto
import com.drarolix.core.model.ConsentDto
import com.drarolix.core.model.CurrencyRatesDto
import com.drarolix.core.model.CurrentUser
import com.drarolix.core.model.Deadline
import com.drarolix.core.model.DeviceDto
import com.drarolix.core.model.DraftDto
import com.drarolix.core.model.EmailBody
import com.drarolix.core.model.FuelAccountDto
import com.drarolix.core.model.FuelPriceDayDto
import com.drarolix.core.model.FuelTransaction
import com.drarolix.core.model.Insight
import com.drarolix.core.model.InsightsResponse
import com.drarolix.core.model.MaintenanceSummary
import com.drarolix.core.model.MediaDto
import com.drarolix.core.model.Membership
import com.drarolix.core.model.MyWorkspace
import com.drarolix.core.model.NotificationDto
import com.drarolix.core.model.NotificationPrefsDto
import com.drarolix.core.model.ObdEvent
import com.drarolix.core.model.ObdEventFullDto
import com.drarolix.core.model.ObdLedgerDto
import com.drarolix.core.model.ObdRulDto
import com.drarolix.core.model.ReceiptDetailDto
import com.drarolix.core.model.ReceiptDto
import com.drarolix.core.model.ReceiptPatch
import com.drarolix.core.model.RegisterBody
import com.drarolix.core.model.SearchHitDto
import com.drarolix.core.model.ServiceLogDto
import com.drarolix.core.model.SetActiveBody
import com.drarolix.core.model.ShareDto
import com.drarolix.core.model.SpendingSummary
import com.drarolix.core.model.TokenResponse
import com.drarolix.core.model.ToolUndo
import com.drarolix.core.model.TorqueSummaryDto
import com.drarolix.core.model.Vehicle
import com.drarolix.core.model.VoiceTranscriptDto
import com.drarolix.core.model.WorkspaceInviteDto
import com.drarolix.core.model.WorkspaceMemberDto
import com.drarolix.core.model.WorkspaceRef
import com.drarolix.ui.platform.sha256Hex
import com.drarolix.ui.receipts.ReceiptCapture
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.content.ByteArrayContent
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Model id in provider/model form.
 */
const val DEFAULT_CHAT_MODEL = "google/gemini-3.5-flash"

/** What `/api/auth/me` answers: the user and, when there is one, the workspace and role in it. */
@Serializable
private class Me(val user: CurrentUser, val workspace: WorkspaceRef? = null, val membership: Membership = Membership())

@Serializable
private class Url(val url: String)

@Serializable
private class WebauthnBegin(val options: JsonObject, val state: String)

/**
 * The backend API. Every request goes through [client] (from [buildGcClient], which adds the token
 * and workspace headers, signs out on 401 and raises the paywall on 402) to [apiUrl]. Members throw
 * on failure; the sign-in members keep the token and identity in [session].
 */
class GcApi(private val client: HttpClient, private val session: GcSession) {
    /** GcJson with the server's snake_case keys for the DTOs that name no @SerialName. */
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json(GcJson) { namingStrategy = JsonNamingStrategy.SnakeCase }

    // ── Transport ────────────────────────────────────────────────────────────────────────────

    /** Sends one request: a JSON [body] (pairs, null values left out) or raw [bytes] of [mime]. */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        query: Map<String, Any?> = emptyMap(),
        bytes: ByteArray? = null,
        mime: String? = null,
    ): HttpResponse = client.request(apiUrl(path)) {
        this.method = method
        query.forEach { (k, v) -> if (v != null) parameter(k, v) }
        if (bytes != null) setBody(ByteArrayContent(bytes, ContentType.parse(mime ?: "application/octet-stream")))
        else if (body != null) setBody(TextContent(el(body).toString(), ContentType.Application.Json))
    }

    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): T =
        json.decodeFromString(call(HttpMethod.Get, path, query = query.toMap()).bodyAsText())

    private suspend inline fun <reified T> send(method: HttpMethod, path: String, body: Any? = null): T =
        json.decodeFromString(call(method, path, body).bodyAsText())

    private suspend inline fun <reified T> upload(method: HttpMethod, path: String, bytes: ByteArray, mime: String?, vararg query: Pair<String, Any?>): T =
        json.decodeFromString(call(method, path, query = query.toMap(), bytes = bytes, mime = mime).bodyAsText())

    /** A request whose answer is not read. */
    private suspend fun act(method: HttpMethod, path: String, body: Any? = null) {
        call(method, path, body)
    }

    /** A JSON element from maps, lists, JSON and primitives. */
    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
        is List<*> -> JsonArray(v.map(::el))
        else -> error("not JSON: $v")
    }

    /** A JSON object of [pairs]; null values are left out. */
    private fun body(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to el(it.second) })

    // ── Auth / session ───────────────────────────────────────────────────────────────────────

    /** Restores the identity of the stored token: user, workspace and role go into the session. */
    suspend fun resume(): LoginResult {
        val me = get<Me>("/api/auth/me")
        session.applyIdentity(me.user, me.workspace?.id, me.membership.role)
        return LoginResult(hasWorkspace = me.workspace != null)
    }

    /** Saves the account's full name; [resume] then brings it into the session. */
    suspend fun updateProfile(fullName: String) = act(HttpMethod.Patch, "/api/auth/me", body("full_name" to fullName))

    private suspend fun signIn(token: TokenResponse): LoginResult {
        session.setToken(token.accessToken)
        return resume()
    }

    suspend fun login(email: String, password: String): LoginResult =
        signIn(send(HttpMethod.Post, "/api/auth/login", body("email" to email, "password" to password)))

    suspend fun register(email: String, password: String, fullName: String): LoginResult =
        signIn(send(HttpMethod.Post, "/api/auth/register", GcJson.encodeToJsonElement(RegisterBody.serializer(), RegisterBody(email, password, fullName))))

    suspend fun forgotPassword(email: String) =
        act(HttpMethod.Post, "/api/auth/forgot-password", GcJson.encodeToJsonElement(EmailBody.serializer(), EmailBody(email)))

    suspend fun loginWithGoogle(idToken: String): LoginResult =
        signIn(send(HttpMethod.Post, "/api/auth/google", body("id_token" to idToken)))

    /** Passkey sign-in options (JSON for the credential manager) and the state to hand back. */
    suspend fun webauthnLoginBegin(email: String?): Pair<String, String> =
        send<WebauthnBegin>(HttpMethod.Post, "/api/auth/webauthn/login/begin", body("email" to email)).let { it.options.toString() to it.state }

    suspend fun webauthnLoginComplete(json: String, state: String): LoginResult =
        signIn(send(HttpMethod.Post, "/api/auth/webauthn/login/complete", body("response" to GcJson.parseToJsonElement(json), "state" to state)))

    suspend fun webauthnRegisterBegin(): Pair<String, String> =
        send<WebauthnBegin>(HttpMethod.Post, "/api/auth/webauthn/register/begin", body()).let { it.options.toString() to it.state }

    suspend fun webauthnRegisterComplete(authResponseJson: String, state: String, nickname: String?) =
        act(HttpMethod.Post, "/api/auth/webauthn/register/complete",
            body("response" to GcJson.parseToJsonElement(authResponseJson), "state" to state, "nickname" to nickname))

    suspend fun workspaces(): List<MyWorkspace> = get("/api/workspaces")

    // ── Vehicles / catalogue ─────────────────────────────────────────────────────────────────

    suspend fun vehicles(): List<Vehicle> = get("/api/vehicles")

    /** The workspace's active vehicle, or null when it has none. */
    suspend fun activeVehicle(): Vehicle? = get("/api/vehicles/active")

    suspend fun setActiveVehicle(id: String) =
        act(HttpMethod.Put, "/api/workspace/active-vehicle", GcJson.encodeToJsonElement(SetActiveBody.serializer(), SetActiveBody(id)))

    suspend fun createVehicle(make: String, model: String, year: Int?, plate: String?, vin: String? = null, fuelType: String? = null): Vehicle =
        send(HttpMethod.Post, "/api/vehicles", body("make" to make, "model" to model, "year" to year, "license_plate" to plate, "vin" to vin, "fuel_type" to fuelType))

    suspend fun updateVehicle(id: String, nickname: String?, plate: String?, odometerKm: Long?, color: String?, fuelType: String?): Vehicle =
        send(HttpMethod.Patch, "/api/vehicles/$id",
            body("nickname" to nickname, "license_plate" to plate, "odometer_km" to odometerKm, "color" to color, "fuel_type" to fuelType))

    suspend fun setVehicleStatus(id: String, status: String) = act(HttpMethod.Patch, "/api/vehicles/$id", body("status" to status))

    suspend fun uploadCarPhoto(id: String, jpeg: ByteArray): Vehicle = upload(HttpMethod.Put, "/api/vehicles/$id/photo", jpeg, "image/jpeg")

    suspend fun catalogBrands(): List<CatalogBrandDto> =
        get<List<JsonObject>>("/api" + CatalogJson.BRANDS).mapNotNull(CatalogJson::brand)

    suspend fun catalogModels(brandId: String): List<CatalogModelDto> =
        get<List<JsonObject>>("/api" + CatalogJson.modelsPath(brandId)).mapNotNull(CatalogJson::model)

    // ── Cockpit ──────────────────────────────────────────────────────────────────────────────

    suspend fun maintenance(): MaintenanceSummary = get("/api/maintenance")

    suspend fun spending(): SpendingSummary = get("/api/spending")

    suspend fun deadlines(vehicleId: String): List<Deadline> = get("/api/vehicles/$vehicleId/deadlines")

    suspend fun insights(): List<Insight> = get<InsightsResponse>("/api/insights").insights

    // ── OBD ──────────────────────────────────────────────────────────────────────────────────

    suspend fun obdEvents(vehicleId: String): List<ObdEvent> = get("/api/vehicles/$vehicleId/obd/events")

    suspend fun obdEventsFull(vid: String): List<ObdEventFullDto> = get("/api/vehicles/$vid/obd/events/full")

    suspend fun obdRul(vid: String): List<ObdRulDto> = get("/api/vehicles/$vid/obd/rul")

    suspend fun obdLedger(vid: String): ObdLedgerDto = get("/api/vehicles/$vid/obd/ledger")

    suspend fun createObdEvent(vehicleId: String, eventType: String, source: String, odometerKm: Long?, dtcCodes: List<String>): ObdEvent =
        send(HttpMethod.Post, "/api/vehicles/$vehicleId/obd/events",
            body("event_kind" to eventType, "source" to source, "odometer_km" to odometerKm, "dtc_codes" to dtcCodes))

    /** Imports a Torque Pro CSV log into the active vehicle's history and returns its exam card. */
    suspend fun importTorqueCsv(csv: String): TorqueSummaryDto =
        upload(HttpMethod.Post, "/api/obd/torque/import", csv.encodeToByteArray(), "text/csv")

    /** Summarises a Torque Pro CSV log without storing it. */
    suspend fun torqueSummary(text: String): TorqueSummaryDto =
        upload(HttpMethod.Post, "/api/obd/torque/summary", text.encodeToByteArray(), "text/csv")

    // ── Receipts ─────────────────────────────────────────────────────────────────────────────

    /** All receipts, newest first, read [RECEIPT_PAGE] at a time up to [RECEIPT_MAX]. */
    suspend fun receipts(): List<ReceiptDto> {
        val out = ArrayList<ReceiptDto>()
        while (out.size < RECEIPT_MAX) {
            val page = get<List<JsonObject>>("/api/receipts", "limit" to RECEIPT_PAGE, "offset" to out.size)
            out += page.map(ReceiptJson::row)
            if (page.size < RECEIPT_PAGE) break
        }
        return out
    }

    suspend fun receipt(id: String): ReceiptDetailDto = ReceiptJson.detail(get("/api/receipts/$id"))

    suspend fun patchReceipt(id: String, patch: ReceiptPatch): ReceiptDetailDto =
        ReceiptJson.detail(send(HttpMethod.Patch, "/api/receipts/$id", ReceiptJson.patchBody(patch)))

    /**
     * Uploads a document for recognition. The answer's `duplicate` is "same_file" when these bytes
     * were read before (its id is then the existing document) or "same_document" for a likely copy.
     */
    suspend fun scanReceipt(bytes: ByteArray, sha: String, filename: String, mime: String?, vehicleId: String?): ReceiptDto =
        ReceiptJson.row(upload(HttpMethod.Post, "/api/receipts/scan", bytes, mime, "filename" to filename, "sha256" to sha, "vehicle_id" to vehicleId))

    /** A camera capture; null when the upload or recognition fails. */
    suspend fun scanReceipt(capture: ReceiptCapture, mime: String?): ReceiptDto? =
        runCatching { scanReceipt(capture.bytes, capture.sha256, capture.filename, mime ?: capture.mime, null) }.getOrNull()

    /** A picked file; null when the upload or recognition fails. */
    suspend fun scanReceipt(bytes: ByteArray, mime: String?): ReceiptDto? = runCatching {
        val sha = sha256Hex(bytes)
        scanReceipt(bytes, sha, "document-${sha.take(8)}", mime, null)
    }.getOrNull()

    // ── Fuel ─────────────────────────────────────────────────────────────────────────────────

    suspend fun fuel(vehicleId: String? = null): List<FuelTransaction> = get("/api/fuel", "vehicle_id" to vehicleId)

    /** [amount] of [unit] for the total [price]. */
    suspend fun addFuel(
        vehicleId: String, fuelType: String, unit: String, amount: Double, price: Double,
        odometerKm: Long?, station: String?, currency: String,
    ): FuelTransaction = send(HttpMethod.Post, "/api/fuel", body(
        "vehicle_id" to vehicleId, "fuel_or_energy_type" to fuelType, "unit" to unit, "quantity" to amount,
        "total_amount" to price, "odometer_km" to odometerKm, "station_name" to station, "currency_code" to currency))

    suspend fun updateFuel(txId: String?, qty: Double?, price: Double?, total: Double?, odo: Long?, station: String?): FuelTransaction =
        send(HttpMethod.Patch, "/api/fuel/$txId", body(
            "quantity" to qty, "unit_price" to price, "total_amount" to total, "odometer_km" to odo, "station_name" to station))

    suspend fun deleteFuel(id: String) = act(HttpMethod.Delete, "/api/fuel/$id")

    /** Average unit price per day and fuel type, from the recorded refuels. */
    suspend fun fuelPrices(): List<FuelPriceDayDto> = get("/api/fuel/prices")

    // ── Media ────────────────────────────────────────────────────────────────────────────────

    suspend fun media(): List<MediaDto> = get("/api/media")

    suspend fun uploadMedia(bytes: ByteArray, name: String, mime: String): MediaDto =
        upload(HttpMethod.Post, "/api/media", bytes, mime, "filename" to name)

    /** Upload with the client's SHA-256; the server refuses bytes that don't match it. */
    suspend fun uploadMediaBytes(bytes: ByteArray, sha: String, filename: String, mime: String): MediaDto =
        upload(HttpMethod.Post, "/api/media", bytes, mime, "filename" to filename, "sha256" to sha)

    suspend fun replaceMediaBytes(id: String, bytes: ByteArray, sha: String, name: String, mime: String): MediaDto =
        upload(HttpMethod.Put, "/api/media/$id/content", bytes, mime, "filename" to name, "sha256" to sha)

    suspend fun updateMediaMeta(id: String, caption: String? = null, folders: List<String>? = null, favorite: Boolean? = null): MediaDto =
        send(HttpMethod.Patch, "/api/media/$id", body("caption" to caption, "folders" to folders, "favorite" to favorite))

    suspend fun setMediaFolders(id: String, folders: List<String>): MediaDto = updateMediaMeta(id, folders = folders)

    suspend fun setMediaFavorite(id: String, fav: Boolean): MediaDto = updateMediaMeta(id, favorite = fav)

    suspend fun addToFolder(id: String, name: String): MediaDto = send(HttpMethod.Post, "/api/media/$id/folders", body("name" to name))

    suspend fun deleteMedia(id: String) = act(HttpMethod.Delete, "/api/media/$id")

    /** A signed absolute URL of the media file that players and downloads can open without headers. */
    suspend fun mediaDownloadUrl(id: String): String = apiUrl(get<Url>("/api/media/$id/download-url").url)

    suspend fun fetchBytes(url: String): ByteArray = call(HttpMethod.Get, url).readRawBytes()

    // ── Search / notifications ───────────────────────────────────────────────────────────────

    suspend fun search(q: String): List<SearchHitDto> = get("/api/search", "q" to q)

    suspend fun notifications(): List<NotificationDto> = get("/api/notifications")

    suspend fun markNotificationRead(id: String) = act(HttpMethod.Post, "/api/notifications/$id/read")

    suspend fun sendTestNotification() = act(HttpMethod.Post, "/api/notifications/test")

    suspend fun notificationPrefs(): NotificationPrefsDto = get("/api/notification-prefs")

    /** [key] is the snake_case flag, e.g. "push_enabled". */
    suspend fun updateNotificationPref(key: String, enabled: Boolean): NotificationPrefsDto =
        send(HttpMethod.Patch, "/api/notification-prefs", body(key to enabled))

    // ── Chat / voice ─────────────────────────────────────────────────────────────────────────

    suspend fun chats(): List<ChatSummaryDto> = get("/api/chats")

    suspend fun chatMessages(id: String): List<ChatMessageDto> = get("/api/chats/$id/messages")

    suspend fun createChat(title: String? = null, model: String = DEFAULT_CHAT_MODEL): ChatSummaryDto =
        send(HttpMethod.Post, "/api/chats", body("title" to title, "model" to model))

    suspend fun renameChat(id: String, title: String) = act(HttpMethod.Patch, "/api/chats/$id", body("title" to title))

    suspend fun deleteChat(id: String) = act(HttpMethod.Delete, "/api/chats/$id")

    /** Sends [text] to chat [chatId] and streams the answer; [ChatEvent.Done] follows the stream's end. */
    fun streamChat(chatId: String, text: String, model: String = DEFAULT_CHAT_MODEL): Flow<ChatEvent> = flow {
        client.prepareRequest(apiUrl("/api/chats/$chatId/stream")) {
            method = HttpMethod.Post
            setBody(TextContent(el(body("content" to text, "model" to model)).toString(), ContentType.Application.Json))
        }.execute { readChatStream(it, this, this, this@GcApi) }
        emit(ChatEvent.Done)
    }

    suspend fun stopChatStream(streamId: String) = act(HttpMethod.Post, "/api/chat-streams/$streamId/stop")

    /** Reverses what a tool did, as its [ToolUndo] names it. */
    suspend fun undoTool(undo: ToolUndo) = act(HttpMethod.Post, "/api/undo",
        body("kind" to undo.kind, "id" to undo.id, "vehicle_id" to undo.vehicleId, "previous_km" to undo.previousKm))

    /** The undo handle of a `tool.completed` event; null without one. */
    fun undoFrom(o: JsonObject?): ToolUndo? {
        val kind = o?.get("kind")?.jsonPrimitive?.contentOrNull ?: return null
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        return ToolUndo(kind, s("id"), s("vehicle_id"), (o["previous_km"] as? JsonPrimitive)?.longOrNull)
    }

    suspend fun transcripts(): List<VoiceTranscriptDto> = get("/api/voice/transcripts")

    /** Uploads a recording (base64 of [mime] audio) and returns its transcript with word timings. */
    suspend fun transcribeVoice(audioBase64: String, mime: String): VoiceTranscriptDto =
        send(HttpMethod.Post, "/api/voice/transcripts", body("audio_base64" to audioBase64, "mime" to mime))

    /** Opens a chat with the transcript as its first message. */
    suspend fun voiceSendToChat(id: String): ChatSummaryDto = send(HttpMethod.Post, "/api/voice/transcripts/$id/chat")

    suspend fun deleteTranscript(id: String) = act(HttpMethod.Delete, "/api/voice/transcripts/$id")

    // ── Service / shares / B2B ───────────────────────────────────────────────────────────────

    suspend fun serviceLog(vehicleId: String): List<ServiceLogDto> = get("/api/vehicles/$vehicleId/service-log")

    suspend fun shares(): List<ShareDto> = get("/api/shares")

    suspend fun createShare(service: String, amount: Float, note: String): ShareDto =
        send(HttpMethod.Post, "/api/shares", body("service_kind" to service, "amount" to amount, "note" to note))

    suspend fun joinShare(id: String) = act(HttpMethod.Post, "/api/shares/$id/join")

    suspend fun comment(id: String, text: String) = act(HttpMethod.Post, "/api/shares/$id/comments", body("text" to text))

    suspend fun cancelShare(id: String) = act(HttpMethod.Post, "/api/shares/$id/cancel")

    suspend fun revokeShare(id: String) = act(HttpMethod.Post, "/api/shares/$id/revoke")

    suspend fun b2bPartners(): List<B2bPartnerDto> = get("/api/b2b/partners")

    suspend fun b2bLeads(): List<B2bLeadDto> = get("/api/b2b/leads")

    /** The workspace's B2B licence; null when its plan has none. */
    suspend fun b2bLicense(): B2bLicenseDto? = get("/api/b2b/license")

    // ── Consents / settings ──────────────────────────────────────────────────────────────────

    suspend fun consents(): List<ConsentDto> = get("/api/consents")

    suspend fun grantConsent(code: String, scopes: List<String>): ConsentDto =
        send(HttpMethod.Post, "/api/consents", body("provider_code" to code, "scopes" to scopes))

    suspend fun revokeConsent(code: String) = act(HttpMethod.Delete, "/api/consents/$code")

    suspend fun members(): List<WorkspaceMemberDto> = get("/api/workspace/members")

    suspend fun invites(): List<WorkspaceInviteDto> = get("/api/workspace/invites")

    suspend fun createInvite(email: String, role: String): WorkspaceInviteDto =
        send(HttpMethod.Post, "/api/workspace/invites", body("email" to email, "role" to role))

    suspend fun updateMemberRole(id: String, role: String) = act(HttpMethod.Patch, "/api/workspace/members/$id", body("role" to role))

    suspend fun removeMember(id: String) = act(HttpMethod.Delete, "/api/workspace/members/$id")

    suspend fun revokeInvite(id: String) = act(HttpMethod.Delete, "/api/workspace/invites/$id")

    suspend fun devices(): List<DeviceDto> = get("/api/devices")

    suspend fun deleteDevice(id: String) = act(HttpMethod.Delete, "/api/devices/$id")

    /** Sends a test push to every device of the user. */
    suspend fun testDevices() = act(HttpMethod.Post, "/api/devices/test")

    suspend fun drafts(): List<DraftDto> = get("/api/drafts")

    suspend fun deleteDraft(kind: String, key: String) = act(HttpMethod.Delete, "/api/drafts/$kind/$key")

    // ── Chat: regenerate / branch ────────────────────────────────────────────────────────────

    /** Answers chat [chatId]'s last question again, in place of its last answer. */
    suspend fun regenerateChat(chatId: String, model: String = DEFAULT_CHAT_MODEL): ChatMessageDto =
        send(HttpMethod.Post, "/api/chats/$chatId/regenerate", body("model" to model))

    /** A new chat holding chat [chatId]'s messages up to and including [messageId]. */
    suspend fun branchChat(chatId: String, messageId: String): ChatSummaryDto =
        send(HttpMethod.Post, "/api/chats/$chatId/branch", body("message_id" to messageId))

    // ── Fuel networks, currency rates ────────────────────────────────────────────────────────

    /** The workspace's fuel-network accounts (WOG, OKKO, SOCAR) with their connection status. */
    suspend fun fuelAccounts(): List<FuelAccountDto> = get("/api/fuel/accounts")

    /** Connects the fuel network [providerCode]; the answer's status says whether it is ready or what it still needs. */
    suspend fun addFuelAccount(providerCode: String): FuelAccountDto =
        send(HttpMethod.Post, "/api/fuel/accounts", body("provider_code" to providerCode))

    /** What one unit of each currency costs in [base]. */
    suspend fun currencyRates(base: String = "UAH"): CurrencyRatesDto = get("/api/currency/rates", "base" to base)
}
