/*
 * Exercises the CAN tap engine on a simulated tap and car. It covers frame monitoring and
 * filtering, learning a button by capture, replaying that button by tap and by hold, and
 * automation rules fired from bus frames. Tests step the simulated bus and car with tap.advance
 * instead of waiting, so every duration here is in simulated milliseconds.
 */
package com.drarolix.core.obd

import com.drarolix.stubs.cantap.SimCar
import com.drarolix.stubs.cantap.SimTap
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CanTapEngineTest {
    private val tap = SimTap()
    private val car = tap.car
    private val engine = CanTapEngine(tap)
    private val st get() = engine.state.value
    /**
     * Used by the automation test, whose rule step refers to it by slug.
     */
    private val windowUp = LearnedAction("Вікно вгору", 0x2B0, "0100", category = ButtonCategory.WINDOW)

    @Test fun connectsAndTheMonitorReceivesFrames() = runBlocking {
        engine.start()
        assertTrue(st.connected)
        // The handshake sends exactly these three commands, in this order.
        assertEquals(listOf("HELLO", "SPEED 83", "STREAM 1"), tap.received)
        assertEquals("v3", st.fwVersion)
        tap.advance(500)
        assertEquals(setOf(0x308, 0x608, 0x418, 0x2B0), st.recentFrames.map { it.canId }.toSet())
        assertEquals(4, st.distinctIds)
        assertEquals(780.0, st.readings[PidKind.RPM]!!.value, 0.0)
        assertEquals(86.0, st.readings[PidKind.COOLANT]!!.value, 0.0)
        assertEquals(68.0, st.readings[PidKind.TRANS_TEMP]!!.value, 0.0)
        // Filtered to one id, only that id's frames come in.
        engine.setFilter(0x308)
        val before = st.frameCount
        tap.advance(500)
        // With the filter on 0x308, 500 ms delivers 5 frames, one every 100 ms.
        assertEquals(before + 5, st.frameCount)
        assertEquals(0x308, st.recentFrames.first().canId)
    }

    @Test fun learnsAButtonAndReplaysItByTapAndByHold() = runBlocking {
        engine.start()
        // Learn the idle bus, then press the window switch on the door.
        engine.beginCapture()
        tap.advance(1200)
        // 1200 ms of idle traffic is enough for capture to reach Armed before the switch is
        // pressed.
        assertEquals(CatchPhase.Armed, st.catchPhase)
        car.switches = SimCar.UP
        tap.advance(500)
        car.switches = 0
        tap.advance(300)
        val won = st.winningCandidate!!
        assertEquals(0x2B0 to "0100", won.canId to won.dataHex)
        engine.endCapture()
        val action = LearnedAction("Вікно вгору", won.canId, won.dataHex, category = ButtonCategory.WINDOW)
        engine.saveAction(action)
        assertEquals(listOf(action), st.actions)

        // Tap: the learned frame 20 times, 100 ms apart.
        car.windowOpen = 100
        engine.trigger(action)
        assertTrue(st.txActive)
        // Twenty frames 100 ms apart take 2 s, so 2.5 s lets the whole tap finish. The window
        // drops from 100 to 60, which is 2 per frame.
        tap.advance(2_500)
        assertEquals(60, car.windowOpen)
        assertFalse(st.txActive)
        assertEquals(TxResult(20, 0), st.txResult)

        // Hold: the window moves only while the button is held.
        engine.holdStart(action)
        tap.advance(1_000)
        engine.holdStop(action)
        val held = car.windowOpen
        assertTrue(held < 60)
        tap.advance(1_000)
        // A further second with no hold leaves the window where it stopped.
        assertEquals(held, car.windowOpen)
    }

    @Test fun anAutomationRuleFiresOnItsTrigger() = runBlocking {
        engine.saveAction(windowUp)
        val rule = Automation("close", "Закрити вікно при блокуванні", enabled = true,
            trigger = Trigger.FrameMatch(0x2B0, "08"), steps = listOf(RuleStep(windowUp.slug)))
        engine.saveAutomation(rule)
        // The disabled copy under another id must never fire, so fired ends up with a single
        // entry.
        engine.saveAutomation(rule.copy(id = "off", enabled = false))
        val fired = mutableListOf<String>()
        // The callback launches the scene in the runBlocking scope, so the scene runs alongside
        // the test's own advance calls.
        engine.onAutomationTrigger = { a -> fired += a.id; launch { engine.runScene(a) } }
        engine.start()
        tap.advance(300)
        assertTrue(fired.isEmpty())
        // Locking the car puts 0x2B0 08.. on the bus.
        car.switches = SimCar.LOCK
        tap.advance(100)
        car.switches = 0
        // Yield lets the launched scene start before simulated time moves on.
        yield()
        tap.advance(2_500)
        assertEquals(listOf("close"), fired)
        assertEquals(60, car.windowOpen)
        // A second lock within the 6 s cooldown does not run it again.
        car.switches = SimCar.LOCK
        tap.advance(200)
        assertEquals(listOf("close"), fired)
    }
}
