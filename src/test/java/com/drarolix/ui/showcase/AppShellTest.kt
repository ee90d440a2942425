/*
 * Drives the signed-in app shell under Robolectric against the stub backend, with a fresh account
 * for each test. setShell composes the shell with the test's API client and session, an in-memory
 * deck by default, and local objects that answer for passkeys, voice, receipts and platform calls.
 * Tests navigate by pane titles and content descriptions, act in a panel, and confirm the result
 * both on screen and through direct API calls. The restart test keys the shell on a counter
 * instead, so bumping the counter rebuilds the composition over a persisted deck store.
 */
package com.drarolix.ui.showcase

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.drarolix.android.AndroidDeckStore
import com.drarolix.android.obd.CanTapBleScanner
import com.drarolix.android.audio.AndroidAudioPlayerFactory
import com.drarolix.android.platform.AndroidAppPrefs
import com.drarolix.core.GcSession
import com.drarolix.core.net.GcApi
import com.drarolix.core.net.StandIn
import com.drarolix.core.net.png
import com.drarolix.ui.auth.AuthBridge
import com.drarolix.ui.deck.DeckCatalog
import com.drarolix.ui.deck.DeckStore
import com.drarolix.ui.deck.InMemoryDeckStore
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.platform.PickedFile
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.receipts.ReceiptScanner
import com.drarolix.ui.theme.DraroLixTheme
import com.drarolix.ui.voice.VoiceRecorder
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The signed-in shell against the stand-in backend: deck navigation and its layout, the paywall, settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Registered while the test instance is built, so each test starts signed in as a new account.
     * runBlocking is needed because registration suspends.
     */
    private val signedIn = runBlocking { StandIn.account("Olha Driver") }
    private val api = signedIn.first
    private val session = signedIn.second
    private val prefs = AndroidAppPrefs(ctx)

    /**
     * remember keeps one store per composition, so recomposition does not reset the deck.
     */
    private fun setShell(store: () -> DeckStore = { InMemoryDeckStore() }) {
        rule.setContent {
            DraroLixTheme("dark") {
                // The sign-out callback blocks on session.signOut, so the session is already
                // signed out when the click handler returns.
                AppShell(
                    api, session.state.value.user?.displayName, { runBlocking { session.signOut() } }, {}, { CanTapBleScanner(ctx) },
                    remember { store() }, PasskeyBridge(api), NoRecorder, NoScanner, NoPlatform, prefs, AndroidAudioPlayerFactory(), session,
                )
            }
        }
    }

    /**
     * Matches the node whose pane title equals title. The tests use panes to tell which
     * destination is showing.
     */
    private fun pane(title: String) = SemanticsMatcher.expectValue(SemanticsProperties.PaneTitle, title)
    /**
     * Requiring the grid pane as an ancestor keeps text with the same label elsewhere on screen
     * from matching.
     */
    private fun tile(label: String) = hasText(label) and hasAnyAncestor(pane("Усі розділи"))
    /**
     * Waits up to 5 s for any node whose text contains the given string, because backend calls
     * finish asynchronously.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun openGrid() = rule.onNodeWithContentDescription("Усі розділи").performClick()

    @Test
    fun dockAndGridOpenEveryDestinationAndTheComposerAsksTheAssistant() {
        setShell()
        rule.onNode(pane("Кокпіт")).assertExists()
        // Pinned ids are reached from the dock by content description, and the rest through a grid
        // tile. The catalog is walked with its first destination moved to the end, so the loop
        // leaves the starting pane first and finishes by revisiting the first destination.
        val pinned = listOf("cockpit", "garage", "assistant", "fuel")
        (DeckCatalog.all.drop(1) + DeckCatalog.all.first()).forEach { d ->
            if (d.id in pinned) rule.onNodeWithContentDescription(d.label).performClick()
            else { openGrid(); rule.onNode(tile(d.label)).performClick() }
            rule.waitForIdle()
            rule.onNode(pane(d.label)).assertExists()
        }
        openGrid()
        // Typing a question into the grid's text field and sending it must open the assistant
        // pane.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(pane("Усі розділи"))).apply { performTextInput("Коли заміна масла?"); performImeAction() }
        rule.waitForIdle()
        rule.onNode(pane("Асистент")).assertExists()
        // The chat's send button clears the floating dock.
        assertTrue(rule.onNodeWithContentDescription("Надіслати").fetchSemanticsNode().boundsInRoot.bottom <
            rule.onNodeWithContentDescription("Усі розділи").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun aReorderedAndPinnedDeckSurvivesARestart() {
        // Bumping generation changes the key, which discards and rebuilds the shell the way a
        // restart would. The deck is then read back from AndroidDeckStore.
        var generation by mutableStateOf(0)
        rule.setContent {
            key(generation) {
                DraroLixTheme("dark") {
                    AppShell(
                        api, "Olha", {}, {}, { CanTapBleScanner(ctx) }, remember { AndroidDeckStore(ctx) }, PasskeyBridge(api),
                        NoRecorder, NoScanner, NoPlatform, prefs, AndroidAudioPlayerFactory(), session,
                    )
                }
            }
        }
        openGrid()
        rule.onNodeWithText("Змінити").performClick()
        // Unpinning fuel and pinning search should leave the dock as cockpit, garage, assistant
        // and search, which is checked below.
        rule.onNodeWithContentDescription("Відкріпити: Паливо").performClick()
        rule.onNodeWithContentDescription("Закріпити: Пошук").performClick()
        // Long-press the search tile and drag it onto the first cell.
        val from = rule.onNode(tile("Пошук")).fetchSemanticsNode().boundsInRoot.center
        val to = rule.onNode(tile("Кокпіт")).fetchSemanticsNode().boundsInRoot.center
        rule.onNode(tile("Пошук")).performTouchInput {
            down(center)
            // Holding for 1 s makes this a long press. The drag then covers half the distance
            // twice, ending on the cockpit tile's centre.
            advanceEventTime(1_000)
            moveBy((to - from) / 2f)
            moveBy((to - from) / 2f)
            up()
        }
        rule.onNodeWithText("Готово").performClick()
        rule.onNodeWithContentDescription("Закрити розділи").performClick()
        rule.waitForIdle()
        // A new AndroidDeckStore reads the saved deck, so the edit must have reached storage, not
        // only the shell's memory.
        val saved = AndroidDeckStore(ctx).load()!!
        assertEquals("search", saved.gridOrder.first())
        assertEquals(listOf("cockpit", "garage", "assistant", "search"), saved.dockPins)

        generation++
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Пошук").performClick()
        rule.onNode(pane("Пошук")).assertExists()
        rule.onNodeWithContentDescription("Паливо").assertDoesNotExist()
        openGrid()
        val search = rule.onNode(tile("Пошук")).fetchSemanticsNode().boundsInRoot
        val cockpit = rule.onNode(tile("Кокпіт")).fetchSemanticsNode().boundsInRoot
        // The same top and a smaller left mean search now sits before cockpit on the same row.
        assertTrue(search.left < cockpit.left && search.top == cockpit.top)
    }

    @Test
    fun aPlanLimitShowsThePaywallUntilDismissed() {
        setShell()
        // Three creations are attempted and their failures swallowed. The backend keeps two, and
        // the refused one raises the paywall the shell must show.
        runBlocking { repeat(3) { runCatching { api.createVehicle("Škoda", "Octavia", 2016 + it, null) } } }
        waitFor("Досягнуто ліміт твого тарифу")
        assertEquals(2, runBlocking { api.vehicles() }.size)
        rule.onNodeWithText("Зрозуміло").performClick()
        rule.onNodeWithText("Досягнуто ліміт твого тарифу", substring = true).assertDoesNotExist()
        // Dismissing clears the session's paywall value as well as the message.
        assertNull(session.paywall.value)
    }

    @Test
    fun accountAppearanceAndMembersPanelsAct() {
        setShell()
        openGrid(); rule.onNode(tile("Налаштування")).performClick()
        waitFor("Olha Driver")

        rule.onNodeWithText("Акаунт").performClick()
        // PasskeyBridge performs the enrolment, so this click exercises the full
        // begin-and-complete exchange with the backend.
        rule.onNodeWithText("Додати passkey").performClick()
        waitFor("Passkey додано.")
        rule.onNodeWithText("Назад").performClick()

        rule.onNodeWithText("Вигляд").performClick()
        rule.onNodeWithText("Темна").performClick()
        // The choice is written to the shared prefs at once, before the panel is left.
        assertEquals("dark", prefs.get(AppPrefs.THEME))
        rule.onNodeWithText("Милі").assertDoesNotExist()
        rule.onNodeWithText("Назад").performClick()

        // Invite by email, then revoke it.
        rule.onNodeWithText("Учасники").performClick()
        val invited = StandIn.email()
        rule.onNode(hasSetTextAction()).performTextInput(invited)
        rule.onNodeWithText("Надіслати запрошення").performClick()
        waitFor("Запрошення створено.")
        waitFor(invited)
        rule.onNodeWithText("Відкликати").performClick()
        // Revoking removes the invite row, while the backend keeps the invite with a revoked
        // status.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(invited).fetchSemanticsNodes().isEmpty() }
        assertEquals("revoked", runBlocking { api.invites() }.single().status)

        // A second member joins through an invite; make them admin, then remove them.
        val joined = StandIn.email()
        // The invited address registers from a separate client, and that is how the second member
        // joins this workspace.
        runBlocking { api.createInvite(joined, "member"); StandIn.client().first.register(joined, "password-123", "Ivan") }
        rule.onNodeWithText("Назад").performClick()
        // Reopening the panel reloads the members, now two rows with remove buttons.
        rule.onNodeWithText("Учасники").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Прибрати").fetchSemanticsNodes().size == 2 }
        // Index 1 targets the second member, whose role the backend then reports as admin.
        rule.onAllNodesWithText("Адмін")[1].performClick()
        rule.waitUntil(5_000) { runBlocking { api.members() }.last().role == "admin" }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Адмін").fetchSemanticsNodes().size == 3 }
        // Removing the second member leaves one remove button on screen and one member on the
        // backend.
        rule.onAllNodesWithText("Прибрати")[1].performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Прибрати").fetchSemanticsNodes().size == 1 }
        assertEquals(1, runBlocking { api.members() }.size)
    }

    @Test
    fun theHeaderPencilRenamesTheAccount() {
        setShell()
        openGrid(); rule.onNode(tile("Налаштування")).performClick()
        waitFor("Olha Driver")
        // The header's pencil is the first clickable node inside the settings pane.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(pane("Налаштування")))[0].performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Olha Kovalenko")
        rule.onNodeWithText("Зберегти").performClick()
        // The editor has closed once no text field remains.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        // Leaving for the garage and coming back shows that the new name is reloaded, not merely
        // left in the field.
        rule.onNodeWithContentDescription("Гараж").performClick()
        openGrid(); rule.onNode(tile("Налаштування")).performClick()
        rule.onNode(hasText("Olha Kovalenko") and hasAnyAncestor(pane("Налаштування"))).assertExists()
    }

    @Test
    fun aMemberOfTwoWorkspacesSwitchesAndTheGarageShowsEachOnesCars() {
        val email = session.state.value.user!!.email
        runBlocking {
            api.createVehicle("Škoda", "Octavia", 2016, null)
            // A second account adds its own car and invites this user's email, so the user belongs
            // to two workspaces.
            StandIn.account("Petro").first.apply { createVehicle("Renault", "Megane", 2012, null); createInvite(email, "member") }
            // The session signs in again after the invite exists and before the shell is composed.
            api.login(email, "password-123")
        }
        setShell()
        // Each triple gives the workspace name, the car its garage must show, and the car from the
        // other workspace that must not appear.
        listOf(Triple("Petro", "Megane", "Octavia"), Triple("Olha Driver", "Octavia", "Megane")).forEach { (ws, car, other) ->
            openGrid(); rule.onNode(tile("Налаштування")).performClick()
            rule.onNodeWithText("Робочий простір").performClick()
            val row = hasText(ws) and hasAnyAncestor(pane("Налаштування"))
            // Workspace rows load from the backend, so the test waits for them before clicking.
            rule.waitUntil(5_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(row).performClick()
            rule.onNodeWithContentDescription("Гараж").performClick()
            waitFor(car)
            rule.onNodeWithText(other, substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun notificationDeviceAndDraftPanelsActAndSignOutEnds() {
        // A receipt is scanned before the shell starts, which gives the drafts panel an entry to
        // delete.
        runBlocking { api.scanReceipt(png(40, 40), "image/png") }
        setShell()
        openGrid(); rule.onNode(tile("Налаштування")).performClick()

        rule.onNodeWithText("Сповіщення").performClick()
        waitFor("Email")
        rule.onNodeWithText("Email").assertIsOn().performClick()
        // assertIsOff throws until the toggle settles, so it is retried inside waitUntil.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Email").assertIsOff() }.isSuccess }
        assertFalse(runBlocking { api.notificationPrefs() }.emailEnabled)
        rule.onNodeWithText("Назад").performClick()

        rule.onNodeWithText("Пристрої").performClick()
        waitFor("Видалити")
        // The test push must arrive as a notification with the device-test title.
        rule.onNodeWithText("Надіслати тестовий пуш").performClick()
        waitFor("Тест надіслано")
        assertTrue(runBlocking { api.notifications() }.any { it.title == "Тест пристрою" })
        rule.onNodeWithText("Видалити").performClick()
        waitFor("Немає пристроїв")
        assertTrue(runBlocking { api.devices() }.isEmpty())
        rule.onNodeWithText("Назад").performClick()

        rule.onNodeWithText("Чернетки").performClick()
        waitFor("Видалити")
        rule.onNodeWithText("Видалити").performClick()
        waitFor("Чернеток немає")
        assertTrue(runBlocking { api.drafts() }.isEmpty())
        rule.onNodeWithText("Назад").performClick()

        rule.onNodeWithText("Вийти").performClick()
        // Sign-out runs synchronously through the shell's callback, so the session is
        // unauthenticated right after the click.
        assertFalse(session.state.value.authenticated)
    }
}

/** Enrols a passkey as the credential manager answers: the client data echoes the server's challenge. */
private class PasskeyBridge(private val api: GcApi) : AuthBridge {
    override val googleAvailable = false
    override val passkeyAvailable = true
    /**
     * Google and passkey sign-in always fail here; only passkey enrolment works.
     */
    override suspend fun signInWithGoogle() = Result.failure<Unit>(UnsupportedOperationException())
    override suspend fun signInWithPasskey() = Result.failure<Unit>(UnsupportedOperationException())
    /**
     * Reads the challenge from the registration options and echoes it in a webauthn.create client
     * data JSON. It then sends that JSON with the server's state to complete the registration.
     * runCatching turns any failure into Result.failure.
     */
    override suspend fun registerPasskey() = runCatching {
        val (options, state) = api.webauthnRegisterBegin()
        val challenge = Json.parseToJsonElement(options).jsonObject["challenge"]!!.jsonPrimitive.content
        // Base64url without padding, which is how WebAuthn encodes client data and credential ids.
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        val client = b64("""{"type":"webauthn.create","challenge":"$challenge","origin":"android:apk-key-hash:x"}""")
        // The credential id is built from the first 12 characters of the challenge.
        val id = b64(challenge.take(12))
        api.webauthnRegisterComplete("""{"id":"$id","rawId":"$id","type":"public-key","response":{"clientDataJSON":"$client","attestationObject":"o"}}""", state, null)
    }
}

/**
 * Reports no recorder. start refuses, and there is never audio to encode.
 */
private object NoRecorder : VoiceRecorder {
    override val available = false
    override suspend fun start() = false
    override suspend fun stopAndEncode(): Pair<String, String>? = null
    override fun cancel() {}
}

private object NoScanner : ReceiptScanner {
    override val available = false
    override suspend fun capture() = null
}

/**
 * Every platform call does nothing, reports failure or returns no file.
 */
private object NoPlatform : PlatformServices {
    override fun saveToDownloads(filename: String, mime: String, content: ByteArray) = false
    override fun shareFile(filename: String, mime: String, content: ByteArray) {}
    override fun openUrl(url: String) {}
    override fun shareText(text: String, title: String) {}
    override suspend fun pickFile(mimeFilter: String): PickedFile? = null
    override suspend fun pickImage(): PickedFile? = null
    override fun openHtml(html: String) {}
    override suspend fun pickMedia(): List<PickedFile> = emptyList()
    override suspend fun pickTextFile(): String? = null
    override suspend fun download(url: String, filename: String) {}
    override suspend fun openImagePicker(): ByteArray? = null
    override suspend fun pickReceiptFile(): PickedFile? = null
}
