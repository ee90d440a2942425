/*
 * Renders LiveObdHub for an account's car, with ObdTestPlatform supplying the CSV that an import
 * reads. The first test seeds two DTC scans and checks the card layout, the newest code, the
 * component-life section, the two-entry ledger and a successful Torque import. The second feeds a
 * CSV with no data rows and checks that the hub stays usable.
 */
package com.drarolix.ui.showcase

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.drarolix.android.obd.ObdTestPlatform
import com.drarolix.core.net.StandIn
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The OBD hub of the active car against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveObdHubTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Uses a longer 15 s limit than the other screens' tests and matches substrings.
     */
    private fun await(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsScansCodesLifeAndLedgerAndImportsATorqueLog() {
        val api = runBlocking {
            StandIn.account().first.also { api ->
                val car = api.createVehicle("Skoda", "Octavia", 2015, "KA7777AA")
                api.createObdEvent(car.id, "dtc_scan", "bt_classic", 120_000, listOf("P0301"))
                // The second event adds a new code, P0420, which the hub must show.
                api.createObdEvent(car.id, "dtc_scan", "bt_classic", 121_500, listOf("P0301", "P0420"))
            }
        }
        // Six rows one second apart. RPM is 900 + 400·i, running from 900 to 2900, and speed is
        // 9·i, running from 0 to 45. The average of those RPM values is 1900 and the maximum is
        // 2900, the pair awaited after the import.
        val csv = "Device Time,Engine RPM(rpm),Speed (OBD)(km/h)\n" +
            (0 until 6).joinToString("\n") { "05-Mar-2024 10:00:0$it.000,${900 + it * 400},${it * 9}" }
        rule.setContent { DraroLixTheme("dark") { LiveObdHub(api, ObdTestPlatform(csv)) } }
        await("ОСТАННІЙ СКАН")
        // The card's lines stack: the label sits above the scan's counts.
        val bounds = { t: String -> rule.onNodeWithText(t, substring = true).fetchSemanticsNode().boundsInRoot }
        assertTrue(bounds("ОСТАННІЙ СКАН").bottom <= bounds("вузлів ок").top)
        await("P0420")
        await("РЕСУРС ВУЗЛІВ (RUL)")
        // The two seeded events make two ledger entries, the latest numbered #2.
        await("2 записів · останній #2")
        rule.onNodeWithText("Імпортувати лог Torque (CSV)").performScrollTo().performClick()
        await("Результат іспиту")
        await("1900 / 2900")
    }

    @Test fun aFailedImportLeavesTheHubUp() {
        val api = runBlocking { StandIn.account().first.also { it.createVehicle("Skoda", "Octavia", 2015, "KA7777AA") } }
        // A header with no data rows: the server answers 422.
        rule.setContent { DraroLixTheme("dark") { LiveObdHub(api, ObdTestPlatform("Device Time,Engine RPM(rpm)\n")) } }
        await("Імпортувати лог Torque (CSV)")
        rule.onNodeWithText("Імпортувати лог Torque (CSV)").performScrollTo().performClick()
        // The progress label disappearing marks the end of the failed import. The import button
        // still being there shows the hub is still on screen.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Аналізуємо CSV…").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Імпортувати лог Torque (CSV)").assertExists()
    }
}
