/*
 * Drives FuelScreen under Robolectric with an activity-backed compose rule and the
 * FullWidthDialogs shadow, against an account from StandIn.account() with one vehicle. Tests
 * locate things by text: count and waitFor count substring matches, fields lists editable nodes,
 * and rowButtons finds a row's edit and delete buttons by position. The first test follows one
 * refuel through add, edit and delete, checking the totals, the month bar and the data read back.
 * The second makes the server reject an edit and checks that the sheet stays open.
 */
package com.drarolix.ui.showcase

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.drarolix.core.model.FuelTransaction
import com.drarolix.core.net.StandIn
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The fuel screen on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [FullWidthDialogs::class])
class FuelScreenTest {
    // Effects run on a standard test dispatcher, so a network reply resumes them on the test's thread, not on ktor's.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())

    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * Waits for an exact count rather than mere presence, so a figure shown in several places is
     * awaited until every place shows it.
     */
    private fun waitFor(text: String, n: Int = 1) = rule.waitUntil(10_000) { count(text) == n }

    private fun fields() = rule.onAllNodes(hasSetTextAction())

    /** The buttons on the line of [text], left to right: a row's edit and delete. */
    private fun rowButtons(text: String): List<Int> {
        // Scrolls the row into view first so its bounds are measured on screen; y is the row's
        // vertical centre.
        val y = rule.onNodeWithText(text).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        // Returns indices into the full onAllNodes(hasClickAction()) list, so callers use them
        // before the tree changes; buttons whose centres lie within 30 px of y count as the same
        // row.
        return rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> kotlin.math.abs(n.boundsInRoot.center.y - y) < 30 }
            .sortedBy { it.value.boundsInRoot.left }.map { it.index }
    }

    @Test
    fun aRefuelIsAddedEditedAndDeletedWithTheTotals() {
        val api = runBlocking { StandIn.account().first.also { it.createVehicle("Skoda", "Octavia", 2017, "AA1234BX") } }
        rule.setContent { DraroLixTheme("dark") { FuelScreen(api) } }
        waitFor("Заправок поки немає")

        // 40 l at the 95 grade's price (58.50 with no prices recorded yet).
        rule.onNodeWithText("Додати заправку").performClick()
        waitFor("Зберегти заправку")
        // performTextReplacement overwrites any prefilled text: field 0 takes the quantity, field
        // 2 the odometer and field 3 the station, while field 1 keeps its prefilled value.
        fields()[0].performTextReplacement("40")
        fields()[2].performTextReplacement("120000")
        fields()[3].performTextReplacement("WOG Київ")
        // 40 × 58.50 = 2340, which the checks below expect with a space as the thousands
        // separator.
        rule.onNodeWithText("Зберегти заправку").performClick()
        // The total, this month's bar and the row.
        waitFor("2 340 ₴", 3)
        // Month names are indexed by monthValue - 1, giving the name plus year that labels the bar
        // for today's refuel.
        val month = LocalDate.now().let { listOf("Січень", "Лютий", "Березень", "Квітень", "Травень", "Червень", "Липень",
            "Серпень", "Вересень", "Жовтень", "Листопад", "Грудень")[it.monthValue - 1] + " ${it.year}" }
        // Exactly one node carries this month's label, the bar for the new refuel.
        assertEquals(1, count(month))

        // Index 0 of the row's buttons is the leftmost, the edit button.
        rule.onAllNodes(hasClickAction())[rowButtons("WOG Київ")[0]].performClick()
        waitFor("Зберегти")
        fields()[0].performTextReplacement("30")
        rule.onNodeWithText("Зберегти").performClick()
        // 30 × 58.50 = 1755, again shown on the total, the bar and the row; the old 2 340 figure
        // must be gone everywhere.
        waitFor("1 755 ₴", 3)
        assertEquals(0, count("2 340 ₴"))
        val tx: FuelTransaction = runBlocking { api.fuel() }.single()
        // The stored refuel keeps its odometer and now carries the new quantity and total.
        assertEquals(Triple(30.0, 1755.0, 120000L), Triple(tx.qty, tx.total, tx.odometerKm))

        // Index 1, the second button on the row, deletes the refuel.
        rule.onAllNodes(hasClickAction())[rowButtons("WOG Київ")[1]].performClick()
        waitFor("Заправок поки немає")
        // With no refuels left, the month bar disappears too.
        assertEquals(0, count(month))
        assertEquals(0, runBlocking { api.fuel() }.size)
    }

    @Test
    fun aFailedEditKeepsTheSheetOpen() {
        val api = runBlocking { StandIn.account().first.also { val car = it.createVehicle("Skoda", "Octavia", 2017, "AA1234BX")
            // The refuel exists before the screen is composed, so the list opens with its row.
            it.addFuel(car.id, "gasoline", "l", 40.0, 2340.0, 120000, "WOG Київ", "UAH") } }
        rule.setContent { DraroLixTheme("dark") { FuelScreen(api) } }
        waitFor("WOG Київ")
        rule.onAllNodes(hasClickAction())[rowButtons("WOG Київ")[0]].performClick()
        waitFor("Зберегти")
        // Deleted on another device meanwhile, so the server refuses the update.
        runBlocking { api.deleteFuel(api.fuel().single().id) }
        fields()[0].performTextReplacement("30")
        rule.onNodeWithText("Зберегти").performClick()
        // Waits until the saving label is gone, which means the refused request has finished.
        rule.waitUntil(10_000) { count("Зберігаємо…") == 0 }
        // The save button still exists, so the edit sheet stayed open after the refusal.
        rule.onNodeWithText("Зберегти").assertExists()
    }
}
