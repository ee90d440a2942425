/*
 * Runs CanTapScreen end to end against SimTap, whose simulated car reacts to the commands the
 * screen sends over a simulated BLE peripheral. connect grants the Bluetooth permissions, installs
 * the peripheral, picks the adapter from the scan list and waits for the monitor tab. Each test
 * then drives the UI and moves simulated time with tap.advance. Commands the adapter received are
 * read from tap.received, and what the screen saved is read from MemPrefs.
 */
package com.drarolix.ui.showcase

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.drarolix.android.obd.CanTapScreen
import com.drarolix.core.obd.ButtonCategory
import com.drarolix.core.obd.LearnedAction
import com.drarolix.stubs.cantap.SimBlePeripheral
import com.drarolix.stubs.cantap.SimCar
import com.drarolix.stubs.cantap.SimTap
import com.drarolix.ui.theme.DraroLixTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The CAN-Tap comfort screen on the adapter stand-in, reached as CanTapScreen reaches it (the app's BLE scanner and link). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveComfortTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tap = SimTap(name = "CAN-Tap W211")
    private val car = tap.car
    /**
     * Preferences held in memory. Actions can be seeded into them before connecting, and saved
     * values read back afterwards.
     */
    private val prefs = MemPrefs()

    private fun connect() {
        // Granted before the screen is composed, so it can scan and connect right away.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        SimBlePeripheral(tap).install(app)
        rule.setContent { DraroLixTheme("dark") { CanTapScreen(prefs) {} } }
        waitText("CAN-Tap W211")
        click("CAN-Tap W211")
        waitText("Монітор")
    }

    private fun waitText(t: String, sub: Boolean = false) =
        rule.waitUntil(8_000) { rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * Polls until this exact command string is among those the adapter received. It waits up to 5
     * s of real time and does not move the simulated clock.
     */
    private fun sent(cmd: String) = rule.waitUntil(5_000) { cmd in tap.received }

    @Test fun findsAndConnectsTheAdapter() {
        connect()
        waitText("Підключено · v3", sub = true)
        // Exactly these three commands, in this order. Any extra command sent on connect fails the
        // test.
        assertEquals(listOf("HELLO", "SPEED 83", "STREAM 1"), tap.received)
        // The last adapter is stored as its address and name joined by a pipe.
        assertEquals("C0:FF:EE:00:00:01|CAN-Tap W211", prefs.get("cantap_last"))
    }

    @Test fun learnsAButtonInTheWizardAndReplaysItByTapAndByHold() {
        connect()
        val up = rule.onAllNodesWithText("Вгору")[0]   // the driver's window
        up.performClick()
        click("Почати")
        sent("CATCH")
        tap.advance(1_100)                       // the bus idle, then the firmware arms
        waitText("Тисни кнопку")
        // The switch is held for 500 ms of simulated time and then released. The adapter catches
        // it as id 0x2B0 with data 0100, which the next wait expects.
        car.switches = SimCar.UP; tap.advance(500); car.switches = 0
        waitText("0x2B0 · 0100", sub = true)
        click("Зберегти")

        val open = car.windowOpen
        up.performScrollTo().performClick()      // tap: the learned frame, 20 times 100 ms apart
        sent("TX 2b0 0100 20 100")
        // 20 frames sent 100 ms apart take about 2 s, so 2 100 ms covers the whole burst. The test
        // expects the window to move by 40 in all, which is 2 per frame.
        tap.advance(2_100)
        assertEquals(open - 40, car.windowOpen)

        click("Налаштувати"); up.performScrollTo().performClick()   // its settings: replay while held
        click("Утримання")
        click("Зберегти")
        click("Налаштувати")
        up.performScrollTo().performTouchInput { down(center) }
        // Holding sends a burst of 600 frames instead of 20, and TXSTOP is sent on release to end
        // it early.
        sent("TX 2b0 0100 600 100")
        tap.advance(1_000)
        up.performTouchInput { up() }
        sent("TXSTOP")
        val held = car.windowOpen
        tap.advance(1_000)
        // While held, the window moved further than a tap's 40. It then stays put for a second
        // after release, which shows the burst really stopped.
        assertTrue(held < open - 40 && car.windowOpen == held)
        // The hold mode is saved together with the learned action.
        assertTrue(prefs.get("cantap_actions")!!.contains("HOLD"))
    }

    @Test fun theMonitorShowsLiveFramesAndDecodedSignals() {
        connect()
        click("Монітор")
        tap.advance(300)
        waitText("0x308  00 00 84 00 00 03 0C 00")
        waitText("Оберти (CAN)")
        waitText("780 об/хв")
    }

    @Test fun anAutomationRuleOfTwoButtonsFiresOnItsTriggerFrame() {
        // Two learned actions are seeded in their serialize form, one per line, so the rule can
        // pick them without going through the wizard.
        prefs.set("cantap_actions", listOf(LearnedAction("Багажник", 0x2B0, "0400", slug = "trunk", category = ButtonCategory.TRUNK),
            LearnedAction("Скло вгору", 0x2B0, "0100", slug = "up")).joinToString("\n") { it.serialize() })
        connect()
        click("Авто")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Замок відкриває багажник")
        // The three text fields are filled in order: the rule's name, the trigger id in hex and
        // the data pattern. They come back together in the saved rule's label.
        fields[1].performTextInput("2B0")
        fields[2].performTextInput("08")
        click("Багажник")
        click("Скло вгору")
        click("Зберегти правило")
        waitText("0x2B0 · 08 → Багажник, Скло вгору")
        tap.advance(300)
        car.switches = SimCar.LOCK; tap.advance(100)   // the lock frame is the trigger
        sent("TX 2b0 0400 20 100")
        tap.advance(2_100)
        // The lock switch set car.locked, and the first action's burst opened the trunk.
        assertTrue(car.locked && car.trunkOpen)
        val open = car.windowOpen
        sent("TX 2b0 0100 20 100")   // the second button once the first burst is out
        tap.advance(2_100)
        assertEquals(open - 40, car.windowOpen)
        // The rule is saved under its name in the automations preference.
        assertTrue(prefs.get("cantap_automations")!!.contains("Замок відкриває багажник"))
    }
}
