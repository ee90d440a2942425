package com.drarolix.core.obd

import com.drarolix.android.obd.ElmSession
import com.drarolix.stubs.elm327.Elm327StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The one-shot quick scan (ObdClient.scan's session) over the adapter's raw byte streams. */
class ElmQuickScanTest {

    @Test fun quickScanReadsSnapshotOverTheSocketStreams() {
        val elm = Elm327StandIn()
        elm.car.coolantC = 92.0
        elm.car.setDtc("P0301")
        val session = ElmSession(elm.inputStream, elm.outputStream)
        session.init()
        val snap = session.readSnapshot()
        assertEquals("AUTO, ISO 9141-2", snap.protocol)
        // RPM and battery voltage are checked only against ranges, not exact values.
        assertTrue(snap.rpm!! in 1050..2850)
        assertEquals(92, snap.coolantC)
        assertEquals(25, snap.intakeC)
        assertTrue(snap.voltage!! in 13.5..14.1)
        assertEquals(listOf("P0301"), snap.dtcs)
    }

    @Test fun quickScanSkipsTheCountByteOfACanCarsCodes() {
        val elm = Elm327StandIn(mercedes = true)
        listOf("P0301", "P0302", "P0171").forEach(elm.car::setDtc)   // three codes take two CAN frames
        val session = ElmSession(elm.inputStream, elm.outputStream)
        session.init()
        assertEquals(listOf("P0301", "P0302", "P0171"), session.readSnapshot().dtcs)
    }
}
