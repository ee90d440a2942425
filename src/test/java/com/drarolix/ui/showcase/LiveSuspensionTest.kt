/*
 * Drives the suspension screen through the app's CanTapBleScanner against a SimTap that
 * SimBlePeripheral installs as a Bluetooth device. The test then checks the simulated car's
 * offsets, pulses, calibration, faults and valves, along with the commands the tap received.
 * connect() runs before every test and waits for the open-session button, which the tests take as
 * the sign that the link is up. `car` is shared: the screen changes it through commands and tests
 * also write it directly to set up a state. Most tests open a session before acting.
 */
package com.drarolix.ui.showcase

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.drarolix.android.obd.CanTapBleScanner
import com.drarolix.stubs.cantap.SimBlePeripheral
import com.drarolix.stubs.cantap.SimTap
import com.drarolix.ui.theme.DraroLixTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The AIRMATIC screen on the Diag board stand-in, found and driven through the app's own BLE scanner and link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveSuspensionTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tap = SimTap(name = "Diag W211")
    private val car = tap.car
    /**
     * In-memory prefs let a test read what the screen stored, such as the preset string.
     */
    private val prefs = MemPrefs()

    @Before fun connect() {
        // Granted before the content is set, so the screen can scan and connect as soon as it
        // composes.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        SimBlePeripheral(tap).install(app)
        // The scanner is passed as a factory, so the screen builds its own CanTapBleScanner on the
        // application context.
        rule.setContent { DraroLixTheme("dark") { LiveSuspension(scanner = { CanTapBleScanner(app) }, prefs = prefs, onBack = {}) } }
        waitText("Відкрити сесію")
    }

    private fun waitText(t: String) = rule.waitUntil(8_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * The close-session label appearing is what confirms the session opened.
     */
    private fun openSession() { click("Відкрити сесію"); waitText("Закрити сесію") }
    /**
     * Copies the offsets, so a list kept in a variable does not change when the car moves later.
     */
    private fun offsets() = car.offset.toList()

    @Test fun connectsByItselfAndReadsTheHeight() {
        // The first line the tap received is the greeting, sent without any test action.
        assertEquals("HELLO", tap.received.first())
        car.offset[2] = -7
        click("Зчитати")
        // Only the third offset was changed, so the reading 2/1/-7 shows the first two start at 2
        // and 1.
        waitText("2/1/-7 мм")
    }

    @Test fun holdingThePadsRaisesAndLowers() {
        openSession()
        // Pressing down without lifting is a hold; the pulse count shows the hold reached the car.
        rule.onNodeWithText("Вгору").performScrollTo().performTouchInput { down(center) }
        rule.waitUntil(5_000) { car.pulses > 0 }
        rule.onNodeWithText("Вгору").performTouchInput { up() }
        // After release, the last command must be a height read, so the screen's figures refresh.
        rule.waitUntil(5_000) { tap.received.last() == "AIR HEIGHT" }
        val raised = offsets()
        // Both the first and third offsets rose above their starting values of 2 and -3.
        assertTrue(raised[0] > 2 && raised[2] > -3)
        waitText("${raised[0]}/${raised[1]}/${raised[2]} мм")

        rule.onNodeWithText("Вниз").performScrollTo().performTouchInput { down(center) }
        // The down pad is held until a command starting with "AIR DOWN ALL" arrives.
        rule.waitUntil(5_000) { tap.received.any { it.startsWith("AIR DOWN ALL") } }
        rule.onNodeWithText("Вниз").performTouchInput { up() }
        rule.waitUntil(5_000) { tap.received.last() == "AIR HEIGHT" }
        assertTrue(offsets()[0] < raised[0])
    }

    @Test fun anEmptyPresetSavesTheOffsetsAndAFullOneAppliesThem() {
        openSession()
        rule.onNodeWithText("ДІАГНОСТИКА").performScrollTo()
        // Scrolling to the section after the presets brings the presets into view; the first
        // clickable node below their label, taken by top and then by left, is the top-left slot.
        val label = rule.onNodeWithText("ПРЕСЕТИ").fetchSemanticsNode().boundsInRoot
        val nodes = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val first = nodes.indices.filter { nodes[it].boundsInRoot.top > label.bottom }
            .minWith(compareBy({ nodes[it].boundsInRoot.top }, { nodes[it].boundsInRoot.left }))
        rule.onAllNodes(hasClickAction())[first].performClick()
        waitText("2/1/-3")
        // Clicking an empty slot saves the current 2/1/-3. The stored string has four
        // "|"-separated fields, the first holding the offsets and the rest empty.
        assertEquals("2,1,-3|||", prefs.get("air_templates"))

        // The car is moved away first, so reaching 2,1,-3 again can only come from applying the
        // preset.
        car.offset[0] = 9; car.offset[1] = 8; car.offset[2] = 4
        click("2/1/-3")
        rule.waitUntil(5_000) { offsets() == listOf(2, 1, -3) }
    }

    @Test fun calibratesAndCancels() {
        openSession()
        // The button text carries the current offsets, 2/1/-3.
        click("Зафіксувати 2/1/-3 мм")
        waitText("калібрування активне — переживе запалення")
        assertTrue(car.calibrated)
        click("Скасувати калібрування")
        waitText("не збережено — після запалення авто підрівняється назад")
        assertEquals(false, car.calibrated)
    }

    @Test fun readsAndClearsTheFaultMemory() {
        openSession()
        // There are two read buttons, for height and for faults; the last one reads the fault
        // memory.
        rule.onAllNodesWithText("Зчитати").onLast().performScrollTo().performClick()
        waitText("5502")
        assertEquals(2, rule.onAllNodesWithText("в історії").fetchSemanticsNodes().size)
        click("Стерти")
        // The first click asks for confirmation, which shows a second "Стерти", and that is the
        // one pressed here.
        rule.onAllNodesWithText("Стерти").onLast().performClick()
        waitText("Помилок нема")
        assertTrue(car.faults.isEmpty())
    }

    @Test fun theEmergencyButtonStopsTheValves() {
        openSession()
        // Valves are opened directly on the car, so only the stop command can close them; the last
        // command received must be "AIR STOP".
        car.valvesOpen = true
        click("АВАРІЙНИЙ СТОП")
        rule.waitUntil(5_000) { !car.valvesOpen }
        assertEquals("AIR STOP", tap.received.last())
    }
}
