package com.drarolix.core.net

import com.drarolix.core.Env
import com.drarolix.core.GcSession
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Lenient JSON that ignores unknown keys and omits explicit nulls. */
val GcJson = Json {
    // New server fields then don't break decoding.
    ignoreUnknownKeys = true
    // Null properties are left out when encoding.
    explicitNulls = false
    isLenient = true
}

fun buildGcClient(session: GcSession, enableLogging: Boolean = false): HttpClient = HttpClient(gcEngineFactory()) {
    // Non-2xx responses throw, and that is what triggers the validator below.
    expectSuccess = true
    install(ContentNegotiation) { json(GcJson) }
    if (enableLogging) install(Logging) { level = LogLevel.INFO }
    defaultRequest {
        header(HttpHeaders.Accept, ContentType.Application.Json)
        // The block runs per request, so a token set later is picked up. Without a token, no
        // header is sent.
        session.token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        session.workspaceId?.let { header(Env.WORKSPACE_HEADER, it) }
    }
    HttpResponseValidator {
        handleResponseExceptionWithRequest { cause, _ ->
            val resp = (cause as? ClientRequestException)?.response ?: return@handleResponseExceptionWithRequest
            when {
                // A 401 signs the user out. A 402 raises the paywall with a user-facing message.
                resp.status == HttpStatusCode.Unauthorized -> session.signOut()
                resp.status == HttpStatusCode.PaymentRequired ->
                    session.raisePaywall("Досягнуто ліміт твого тарифу. Онови план, щоб продовжити.")
            }
        }
    }
}

/**
 * System property naming another API base (e.g. `http://127.0.0.1:8080`, the stand-in backend);
 * unset, every request goes to [Env.API_BASE_URL].
 */
const val API_BASE_PROPERTY = "gc.api.base"

/** The one base of every API request, read per call so a run or test can point it elsewhere. */
fun apiBase(): String = System.getProperty(API_BASE_PROPERTY) ?: Env.API_BASE_URL

/** Absolute URL from an absolute or root-relative path (`/api/...`, or a full URL). */
fun apiUrl(path: String): String = if (path.startsWith("http")) path else apiBase() + path
