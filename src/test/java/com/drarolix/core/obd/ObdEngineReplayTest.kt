/*
 * Runs the engine over the replay transport's simulated ECU in its KWP mode. The first test waits
 * up to 8 s for passport, voltage, RPM, coolant and live blocks, checks them, then clears codes.
 * The second test waits up to 15 s for a scouted candidate that maps to a signal, confirms it, and
 * checks that a candidate with no kind is refused. Both tests cancel the engine job at the end.
 */
package com.drarolix.core.obd

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mercedes KWP mode over the code's own simulated ME2.8 ECU. */
class ObdEngineReplayTest {

    @Test fun mercedesModeReadsPassportLiveBlocksAndClearsCodes() = runBlocking {
        val engine = ObdEngine(ReplayObdTransport())
        val job = startEngine(engine)
        val st = engine.awaitState(8000) {
            it.ecuPassport != null && it.voltage != null && it.readings[PidKind.RPM] != null &&
                it.readings[PidKind.COOLANT] != null && it.mercBlocks.isNotEmpty()
        }
        assertEquals("mercedes", st.mode)
        assertEquals("Mercedes CAN · 7E1", st.protocol)
        val p = st.ecuPassport!!
        assertEquals("WDD2193751A060297", p.vin)
        assertEquals("A 113 153 07 79", p.partNumber)
        assertEquals("ME2.8 SW 0006", p.software)
        assertEquals("BOSCH 0261S04", p.supplier)
        assertEquals(14.2, st.voltage!!, 0.0)
        assertTrue(st.readings[PidKind.RPM]!!.value in 700.0..6500.0)
        assertTrue(st.mercBlocks.first { it.block == "2131" }.note!!.endsWith("об/хв"))
        // Mercedes variant of clearing: 14FF00, then the fault memory is read again (58 00 → none).
        assertTrue(engine.clearDtcs())
        // The state's code list is therefore already empty when clearDtcs returns true.
        assertTrue(engine.state.value.dtcs.isEmpty())
        job.cancelAndJoin()
    }

    @Test fun scoutedSignalIsConfirmedIntoTheLiveSignals() = runBlocking {
        val engine = ObdEngine(ReplayObdTransport())
        val job = startEngine(engine)
        val st = engine.awaitState(15000) { s -> s.signalCandidates.any { it.toSignalDef() != null } }
        val cand = st.signalCandidates.first { it.toSignalDef() != null }
        val def = engine.confirmCandidate(cand)
        assertNotNull(def)
        assertTrue(def in engine.state.value.activeSignals)
        // The confirmed signal is polled like the others: its reading appears under the
        // definition's id.
        engine.awaitState { it.activeSignals.contains(def) && it.readings[def!!.id] != null }
        // A candidate with no recognised kind can't become a signal: nothing changes.
        assertNull(engine.confirmCandidate(cand.copy(kind = null)))
        // The refused confirmation adds no duplicate, so the definition is still listed once.
        assertEquals(1, engine.state.value.activeSignals.count { it == def })
        job.cancelAndJoin()
    }
}
