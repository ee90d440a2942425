/*
 * Drives the air-suspension engine against a simulated diagnostic board and its car, covering
 * connect, height reads, holds, presets, calibration, faults and the emergency stop. Each test
 * links through start, and most also open a session. tearDown stops the link after every test. The
 * st getter rereads the engine state on each access, so an assertion always sees the latest value.
 */
package com.drarolix.core.obd

import com.drarolix.stubs.cantap.SimTap
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AirSuspensionEngineTest {
    private val tap = SimTap(name = "Diag W211")
    private val car = tap.car
    private val engine = AirSuspensionEngine(tap)
    private val st get() = engine.state.value

    @After fun tearDown() = runBlocking { engine.stopLink() }

    /**
     * Polls every 10 ms and fails the test with a timeout after 3 s.
     */
    private suspend fun until(cond: () -> Boolean) = withTimeout(3_000) { while (!cond()) delay(10) }

    private suspend fun connectAndOpen() {
        engine.start()
        engine.openSession()
        assertTrue(st.session)
    }

    /** Holds a pad until the board took one pulse, then lets go and waits for the re-read height. */
    private suspend fun holdOnce(down: Boolean) {
        val before = st.height
        val pulses = car.pulses
        engine.startHold(down, AirSuspensionEngine.Axis.ALL)
        // Waiting for the pulse count before endHold makes sure the board moved at least once.
        // Releasing earlier could leave the height unchanged, and the next wait would then time
        // out.
        until { car.pulses > pulses }
        engine.endHold()
        until { st.height != before }
    }

    @Test fun connectsAndReadsHeight() = runBlocking {
        engine.start()
        assertTrue(st.connected)
        assertEquals("v12", st.fwVersion)
        engine.refreshHeight()
        // The simulated car starts at front-left 2, front-right 1 and rear -3. Later tests compare
        // against this starting offset.
        assertEquals(AirSuspensionEngine.Offset(2, 1, -3), st.height)
    }

    @Test fun refusesABoardWithoutAirControl() = runBlocking {
        val canTap = SimTap(name = "CAN-Tap W211")
        val e = AirSuspensionEngine(canTap)
        val err = runCatching { e.start() }.exceptionOrNull()
        // A board with the other name is rejected during start, and its tap must be left closed.
        assertTrue(err?.message.orEmpty().contains("не той Diag"))
        assertFalse(canTap.isOpen)
    }

    @Test fun raisesAndLowersByHolding() = runBlocking {
        connectAndOpen()
        assertEquals(AirSuspensionEngine.Offset(2, 1, -3), st.backup)
        holdOnce(down = false)
        val up = st.height!!
        assertTrue(up.fl > 2 && up.rear > -3)
        holdOnce(down = true)
        assertTrue(st.height!!.fl < up.fl)
        // Ending the hold sends AIR STOP as the last command that begins with AIR S.
        assertEquals("AIR STOP", tap.received.last { it.startsWith("AIR S") })
    }

    @Test fun savesAndAppliesAPreset() = runBlocking {
        connectAndOpen()
        holdOnce(down = false)
        val preset = engine.captureOffset()!!
        // The two lowering holds move the car away from the preset, so applying it has something
        // to undo.
        holdOnce(down = true); holdOnce(down = true)
        engine.applyOffset(preset)
        engine.refreshHeight()
        assertEquals(preset, st.height)
    }

    @Test fun presetsOutsideTheLimitsAreRefused() = runBlocking {
        connectAndOpen()
        engine.applyOffset(AirSuspensionEngine.Offset(30, 30, 0))
        // 30 mm exceeds the ±25 mm limit.
        assertEquals("Пресет поза межами ±25 мм", st.error)
        engine.applyOffset(AirSuspensionEngine.Offset(10, -6, 0))
        // The front skew is |10 − (−6)| = 16 mm, over the 15 mm limit. Neither refused preset
        // reaches the car, so its offset stays at the start.
        assertEquals("Перекіс переду > 15 мм", st.error)
        assertEquals(listOf(2, 1, -3), car.offset.toList())
    }

    @Test fun restoresStock() = runBlocking {
        connectAndOpen()
        holdOnce(down = false)
        // Returning to factory puts the car back at its starting offset, closes the session and
        // sends DISARM last.
        engine.toFactory()
        assertEquals(listOf(2, 1, -3), car.offset.toList())
        assertFalse(st.session)
        assertEquals("DISARM", tap.received.last())
    }

    @Test fun calibratesAndCancels() = runBlocking {
        connectAndOpen()
        assertEquals(false, st.calibrated)
        val h = st.height!!
        engine.calibrate(h.fl, h.fr, h.rear)
        assertEquals(true, st.calibrated)
        assertTrue(car.calibrated)
        // The command carries the three heights passed in, followed by one more value.
        assertTrue("AIR CAL 2 1 -3 -3" in tap.received)
        engine.uncalibrate()
        assertEquals(false, st.calibrated)
        assertFalse(car.calibrated)
    }

    @Test fun readsDiagnostics() = runBlocking {
        connectAndOpen()
        engine.refreshDiagnostics()
        val diag = st.diag!!
        assertEquals(4, diag.valves.size)
        assertTrue(diag.flags.single { it.label == "Клема 87" }.on)
        assertTrue(diag.concerns.isEmpty())
    }

    @Test fun readsAndClearsFaults() = runBlocking {
        // Faults are read without opening a session. After clearing, the list is empty rather than
        // null, and a re-read reports the no-faults info text.
        engine.start()
        engine.refreshFaults()
        assertEquals(listOf("5502", "5400"), st.faults!!.map { it.code })
        engine.clearFaults()
        assertEquals(emptyList<N51Dtc.Fault>(), st.faults)
        engine.refreshFaults()
        assertEquals("Помилок нема", st.info)
    }

    @Test fun emergencyStopEndsAHold() = runBlocking {
        connectAndOpen()
        engine.startHold(true, AirSuspensionEngine.Axis.FRONT)
        until { car.pulses > 0 }
        engine.stop()
        val pulses = car.pulses
        assertFalse(car.valvesOpen)
        delay(800)   // past the next 650 ms pulse, had the hold gone on
        assertEquals(pulses, car.pulses)
    }
}
