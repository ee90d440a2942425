package com.drarolix.core.obd

import com.drarolix.stubs.elm327.Elm327StandIn
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The generic OBD-II session over the stand-in ELM327 and its simulated car. */
class ObdEngineStandInTest {

    private val elm = Elm327StandIn()
    private val engine = ObdEngine(elm)

    @Test fun sessionReachesLiveStateWithVinAndReadiness() = runBlocking {
        elm.car.setDtc("P0301")
        val job = startEngine(engine)
        val st = engine.awaitState {
            it.connected && it.vin != null && it.readiness != null && it.voltage != null &&
                listOf(PidKind.RPM, PidKind.SPEED, PidKind.COOLANT).all { k -> it.readings[k] != null }
        }
        assertEquals("AUTO, ISO 9141-2", st.protocol)
        assertEquals(14, st.supportedCount) // 12 live PIDs + monitor status 01 + page bit 20
        assertEquals(elm.car.vin, st.vin)
        assertTrue(st.readiness!!.milOn)
        // Readiness shows the MIL on with one stored code, matching the single P0301 set on the
        // car.
        assertEquals(1, st.readiness!!.dtcCount)
        assertTrue(st.readings[PidKind.RPM]!!.value in 1050.0..2850.0)
        job.cancelAndJoin()
    }

    @Test fun readsClearsAndRereadsTroubleCodes() = runBlocking {
        // P0420 goes only to the pending list, so the stored and pending lists must stay separate.
        elm.car.setDtc("P0301"); elm.car.setDtc("P0420", pendingOnly = true)
        val job = startEngine(engine)
        val st = engine.awaitState { it.readings.isNotEmpty() } // codes are read before polling starts
        assertEquals(listOf("P0301"), st.dtcs)
        assertEquals(listOf("P0420"), st.pendingDtcs)
        assertEquals("Пропуски запалювання — циліндр 1", ObdDtcCatalog.describe(st.dtcs[0]))
        assertTrue(engine.clearDtcs())
        assertTrue(engine.state.value.dtcs.isEmpty() && engine.state.value.pendingDtcs.isEmpty())
        elm.car.setDtc("C1234")
        // A code set after clearing shows up only through an explicit refresh.
        engine.refreshDtcs()
        assertEquals(listOf("C1234"), engine.state.value.dtcs)
        job.cancelAndJoin()
    }

    @Test fun freezeFrameHoldsTheValuesAtTheFault() = runBlocking {
        elm.open()
        elm.car.coolantC = 95.0
        elm.car.setDtc("P0301")
        engine.refreshFreezeFrame()
        val ff = engine.state.value.freezeFrame
        // The freeze frame holds exactly these five kinds, and coolant equals the value set before
        // the code.
        assertEquals(setOf(PidKind.RPM, PidKind.SPEED, PidKind.COOLANT, PidKind.ENGINE_LOAD, PidKind.THROTTLE), ff.keys)
        assertEquals(95.0, ff[PidKind.COOLANT]!!, 0.0)
        elm.car.clear()
        engine.refreshFreezeFrame() // NO DATA now: the last frame stays
        assertEquals(ff, engine.state.value.freezeFrame)
    }

    @Test fun overheatRaisesAnomalyWithPendingSnapshot() = runBlocking {
        // 118 °C on the coolant triggers an anomaly and a snapshot keyed COOLANT.
        elm.car.coolantC = 118.0
        val job = startEngine(engine)
        val st = engine.awaitState { it.snapshot != null }
        val snap = st.snapshot!!
        assertEquals("COOLANT", snap.triggerCode)
        assertTrue(st.anomalies.first().startsWith("Перегрів охолодж. 118.0"))
        // The window travels as Base64 of its packed form. Decoding and unpacking it must give
        // windowLen samples.
        val window = unpackWindow(java.util.Base64.getDecoder().decode(snap.packedWindowBase64))!!
        assertEquals(snap.windowLen, window.size)
        assertTrue(window.all { it in 1050f..2850f }) // the RPM ring around the trigger
        engine.consumeSnapshot()
        assertNull(engine.state.value.snapshot)
        job.cancelAndJoin()
    }

    @Test fun recordsTripAndExportsCsv() = runBlocking {
        val job = startEngine(engine)
        engine.awaitState { it.connected }
        engine.startRecording()
        // At least two recorded rows are needed before stopping, so the CSV has data lines to
        // check.
        engine.awaitState(6000) { it.sessionRows >= 2 }
        engine.stopRecording()
        assertFalse(engine.state.value.recording)
        val csv = engine.exportSessionCsv()!!.trim().lines()
        val header = csv[0].split(',')
        assertEquals("time_s", header[0])
        assertTrue("Оберти" in header && "Швидкість" in header)
        assertTrue(csv.size - 1 >= 2)
        // Every row must match the header's column count, so the CSV stays rectangular.
        assertTrue(csv.drop(1).all { it.split(',').size == header.size })
        assertTrue(engine.recordedSeries().getValue("RPM").size >= 2)
        assertTrue(engine.recordedDurationSec() >= 1)
        job.cancelAndJoin()
    }

    @Test fun fuelConsumptionFollowsMafAndSpeed() = runBlocking {
        val job = startEngine(engine)
        val st = engine.awaitState { it.consumption != null }
        // Consumption text is a number with one decimal place, followed by either per-100 km or
        // per-hour units.
        assertTrue(st.consumption!!.matches(Regex("\\d+\\.\\d (л/100км|л/год)")))
        job.cancelAndJoin()
    }

    @Test fun lostLinkEndsTheSessionWithAFault() = runBlocking {
        val job = startEngine(engine)
        engine.awaitState { it.readings[PidKind.RPM] != null }
        // With the ignition off, run must end by itself within 5 s. It leaves the session
        // disconnected with the lost-link fault.
        elm.car.ignitionOn = false
        withTimeout(5000) { job.join() }
        assertFalse(engine.state.value.connected)
        assertEquals("Звʼязок зі сканером втрачено", engine.state.value.fault)
    }
}
