/*
 * Checks the live search screen against a real client from buildGcClient whose HttpSend
 * interceptor records every /api/search query and lets a test delay or fail it. Each test creates
 * a new registered account, types into the screen's text field, and then asserts both what is
 * shown and exactly which queries went out. A single letter must send nothing. A longer word must
 * find both a stored receipt and an uploaded photo. A cancelled or failed request must show the
 * error text rather than the empty-result text.
 */
package com.drarolix.ui.showcase

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.drarolix.core.GcSession
import com.drarolix.core.data.InMemoryTokenStore
import com.drarolix.core.net.GcApi
import com.drarolix.core.net.StandIn
import com.drarolix.core.net.buildGcClient
import com.drarolix.core.net.png
import com.drarolix.core.net.sha256
import com.drarolix.ui.theme.DraroLixTheme
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.encodedPath
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveSearchTest {
    @get:Rule val rule = createComposeRule()

    /** A new account's api; each search query lands in [sent], then [onQuery] runs before it is sent. */
    private fun searchApi(sent: MutableList<String>, onQuery: suspend (String) -> Unit = {}): GcApi {
        StandIn.client()
        // The token store starts empty; register() below fills the session.
        val session = GcSession(InMemoryTokenStore(null))
        val client = buildGcClient(session)
        // The interceptor sees every request, but only search requests are recorded. Their q
        // parameter is assumed present, and the !! throws otherwise.
        client.plugin(HttpSend).intercept { req ->
            if (req.url.encodedPath == "/api/search") req.url.parameters["q"]!!.let { sent += it; onQuery(it) }
            execute(req)
        }
        // Registers a fresh address from StandIn.email() before returning, so every api here
        // belongs to its own new account.
        return GcApi(client, session).also { runBlocking { it.register(StandIn.email(), "password-123", "Test Driver") } }
    }

    @Test
    fun findsAStoredReceiptAndAPhotoAndSendsNoOneLetterQuery() {
        // Every query that reaches the backend.
        val sent = CopyOnWriteArrayList<String>()
        val api = searchApi(sent)
        runBlocking {
            // A plain-text receipt whose lines include the same word stem as the photo's file
            // name, so one query can match both.
            api.scanReceipt("СТО Мотор\nАкт виконаних робіт\nЗаміна колодок 1 x 900.00\nРазом: 900.00 грн\n".toByteArray(), "text/plain")
            val photo = png(4, 4)
            api.uploadMediaBytes(photo, sha256(photo), "колодки.png", "image/png")
        }
        rule.setContent { DraroLixTheme("dark") { LiveSearch(api) } }

        rule.onNode(hasSetTextAction()).performTextInput("к")
        // A full second passes, so any request the single letter would trigger would have reached
        // the interceptor by now.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Знайдемо все").assertExists()
        assertEquals(emptyList<String>(), sent)

        // Appends to the existing letter, so the field holds "колод"; this is the only query that
        // may be sent.
        rule.onNode(hasSetTextAction()).performTextInput("олод")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("колодки.png").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("СТО Мотор").assertExists()
        assertEquals(listOf("колод"), sent)
    }

    @Test
    fun aCancelledOrFailedSearchIsNotShownAsNothingFound() {
        val sent = CopyOnWriteArrayList<String>()
        // "ка" hangs until the next letter cancels it; "кав" finds the network down.
        val api = searchApi(sent) { q ->
            if (q == "ка") CompletableDeferred<Unit>().await()
            if (q == "кав") throw IOException("offline")
        }
        rule.setContent { DraroLixTheme("dark") { LiveSearch(api) } }

        rule.onNode(hasSetTextAction()).performTextInput("ка")
        // Waits until the hanging request is actually in flight before typing more.
        rule.waitUntil(10_000) { sent.isNotEmpty() }
        // With the clock held, exactly 100 ms pass after the new letter; in that window the
        // cancelled search must not show the empty-result text.
        rule.mainClock.autoAdvance = false
        rule.onNode(hasSetTextAction()).performTextInput("в")
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("Нічого не знайдено").assertDoesNotExist()
        // The clock runs again so the "кав" request reaches the interceptor and fails with the
        // IOException, which must surface as the error text.
        rule.mainClock.autoAdvance = true
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Не вдалося виконати пошук").fetchSemanticsNodes().isNotEmpty() }
    }
}
