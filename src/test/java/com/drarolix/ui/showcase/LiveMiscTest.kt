/*
 * Covers three screens on fresh accounts: the order of the service log, a shared cost collection
 * passing between an owner and a member, and copying and revoking a share link. Data is seeded
 * with runBlocking api calls before composing. Where two accounts take turns, a key on the shown
 * account rebuilds the screen so it loads that account's view. Results are checked both on screen
 * and through the backend.
 */
package com.drarolix.ui.showcase

import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.drarolix.core.net.StandIn
import com.drarolix.core.net.sha256
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveMiscTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun theServiceLogListsEntriesNewestFirst() {
        val (api, _) = runBlocking { StandIn.account() }
        runBlocking {
            val car = api.createVehicle("Skoda", "Octavia", 2017, "KA7777AA")
            api.setActiveVehicle(car.id)
            // Two acts, 60 and 10 days back, with amounts built from the day count: 60 gives
            // 600.00 and 10 gives 100.00.
            for ((daysAgo, work) in listOf(60L to "Заміна оливи", 10L to "Заміна колодок")) {
                // Dates are relative to today and written in the dd.MM.yyyy form that the act text
                // carries.
                val day = LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                val act = "СТО Мотор\nАкт виконаних робіт\nДата: $day\n$work 1 x ${daysAgo}0.00\nРазом: ${daysAgo}0.00 грн\n".toByteArray()
                api.scanReceipt(act, sha256(act), "act$daysAgo.txt", "text/plain", car.id)
            }
        }
        rule.setContent { DraroLixTheme("dark") { LiveServiceLog(api) } }

        rule.waitForText("Гальма")
        val top = { text: String -> rule.onNodeWithText(text).getBoundsInRoot().top }
        // A smaller top means higher on screen. The newer, 10-day-old entry must therefore be
        // listed above the 60-day-old oil change.
        assertTrue(top("Гальма") < top("Заміна оливи"))
    }

    @Test
    fun aShareIsCreatedJoinedCommentedAndCancelled() {
        val (owner, _) = runBlocking { StandIn.account("Olha Owner") }
        // An invited driver joins the workspace; the collection is funded once both take part.
        val (member, _) = runBlocking {
            // The owner creates the invite first. A new client then registers with the invited
            // email and so joins the owner's workspace.
            val email = StandIn.email().also { owner.createInvite(it, "member") }
            StandIn.client().also { it.first.register(email, "password-123", "Max Member") }
        }
        var shown by mutableStateOf(owner)
        rule.setContent { DraroLixTheme("dark") { key(shown) { LiveShares(shown) } } }

        rule.waitForText("+ Створити шер").performClick()
        // Index 1 is the second text field of the create form, the one that takes the amount. 1500
        // comes back from the backend as 1500.00.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("1500")
        rule.onNodeWithText("Створити збір").performClick()
        rule.waitForText("Збір триває")

        // Accounts are switched on the idle UI thread, and the key then composes the screen again
        // for the member.
        rule.runOnIdle { shown = member }
        rule.waitForText("Долучитися").performClick()
        rule.waitForText("Зібрано")
        rule.onNode(hasSetTextAction()).performTextInput("скинув")
        rule.onNodeWithText("Коментувати").performClick()
        // The count label reflects the one comment just posted.
        rule.waitForText("1 коментар(і)")

        rule.runOnIdle { shown = owner }
        rule.waitForText("Скасувати").performClick()
        rule.waitForText("Скасовано")
        val share = runBlocking { owner.shares() }.single()
        // The comment is stored with its author's display name in front of the text.
        assertEquals(Triple("1500.00", "cancelled", listOf("Max Member: скинув")), Triple(share.cost, share.status, share.comments))
        // No join button is left on screen after cancelling.
        assertEquals(0, rule.onAllNodesWithText("Долучитися").fetchSemanticsNodes().size)
    }

    @Test
    fun aShareLinkIsCopiedAndRevoked() {
        val (owner, _) = runBlocking { StandIn.account("Olha Owner") }
        val share = runBlocking { owner.createShare("oil", 800f, "") }
        lateinit var clipboard: ClipboardManager
        // The clipboard is captured inside composition, since LocalClipboardManager can only be
        // read there. lateinit holds it for the checks below.
        rule.setContent { clipboard = LocalClipboardManager.current; DraroLixTheme("dark") { LiveShares(owner) } }

        // The card's own labels: copy, then revoke.
        rule.waitForText("\u041a\u043e\u043f\u0456\u044e\u0432\u0430\u0442\u0438").performClick()
        // Read on the idle UI thread after the click. The copied text must be the share's link
        // ending in its token.
        rule.runOnIdle { assertEquals("https://app.linkhost.example/share/${share.token}", clipboard.getText()?.text) }
        rule.onNodeWithText("\u0412\u0456\u0434\u043a\u043b\u0438\u043a\u0430\u0442\u0438").performClick()
        // Revoking is checked on the backend, by polling until the share records a revokedAt time.
        rule.waitUntil(10_000) { runBlocking { owner.shares() }.single().revokedAt != null }
    }
}
