/*
 * Checks that LiveB2b shows its empty state for an account with no data. After switching to a
 * seeded account, it must show the partner taken from a scanned work act and the lead built from
 * an OBD event's trouble code. The key around the screen makes switching accounts compose it anew,
 * so it loads again instead of keeping the first account's state.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.drarolix.core.net.StandIn
import com.drarolix.core.net.sha256
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveB2bTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsThePartnersAndLeadsTheBackendHoldsOrItsEmptyState() {
        // Two separate accounts are used. The first stays empty to show the empty state; the
        // second gets a vehicle, a scanned act and an OBD scan.
        val (empty, _) = runBlocking { StandIn.account() }
        val (api, _) = runBlocking { StandIn.account() }
        runBlocking {
            val car = api.createVehicle("Skoda", "Octavia", 2017, "KA7777AA")
            val act = "СТО Мотор\nАкт виконаних робіт № 15\nЗаміна оливи 1 x 900.00\nРазом: 900.00 грн\n".toByteArray()
            // The act is sent together with its SHA-256 digest, computed from the same bytes.
            api.scanReceipt(act, sha256(act), "act.txt", "text/plain", car.id)
            api.createObdEvent(car.id, "scan", "bt_classic", null, listOf("P0301"))
        }
        var shown by mutableStateOf(empty)
        rule.setContent { DraroLixTheme("dark") { key(shown) { LiveB2b(shown) } } }
        rule.waitForText("Партнерів поки немає")

        // The switch happens on the idle UI thread, and the key then rebuilds the screen for the
        // seeded account.
        rule.runOnIdle { shown = api }
        rule.waitForText("СТО Мотор")
        // The partner card's lines stack: its name above its figures.
        assertTrue(rule.onNodeWithText("СТО Мотор").fetchSemanticsNode().boundsInRoot.bottom <=
            rule.onNodeWithText("Вага", substring = true).fetchSemanticsNode().boundsInRoot.top)
        rule.waitForText("dtc:P0301")
    }
}
