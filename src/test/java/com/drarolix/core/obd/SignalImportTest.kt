/*
 * Checks signal import. The native pack round-trips through unpack and smartImport, and CSV export
 * rows become signals with their block, label, limits and community source.
 */
package com.drarolix.core.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Importing signal definitions: the native pack and a Torque Pro CSV export. */
class SignalImportTest {

    @Test fun packRoundTripsAndTorqueCsvBecomesWorkingSignals() {
        val defs = listOf(
            SignalDef(PidKind.COOLANT, "2130", 12, bias = -40.0, unit = "°C", label = "Охолодж."),
            SignalDef(PidKind.CUSTOM, "22005C", 0, equation = "(A*256+B)/10", id = "oil_p@22005C"),
        )
        val pack = SignalImport.pack(defs)
        assertEquals(defs, SignalImport.unpack(pack))
        assertEquals(defs, SignalImport.smartImport(pack))
        // Without its header line, the pack is rejected entirely.
        assertTrue(SignalImport.unpack("no header\n" + pack.substringAfter('\n')).isEmpty())

        val csv = "Name,ShortName,ModeAndPID,Equation,Min Value,Max Value,Units\n" +
            "Oil Temp,OilT,22 005C,A-40,-40,200,°C\n" +
            "Broken,B,22,A,0,1,x\n"
        // The row whose ModeAndPID is only 22 is dropped, so one signal survives.
        val imported = SignalImport.smartImport(csv)
        assertEquals(1, imported.size)
        val oil = imported[0]
        assertEquals("22005C", oil.block)
        assertEquals(SignalSource.COMMUNITY, oil.source)
        assertEquals(90.0, oil.extract(intArrayOf(130))!!, 0.0)
        // A − 40 maps 130 to 90. 255 maps to 215, above the row's 200 maximum, so extract gives
        // null.
        assertEquals(null, oil.extract(intArrayOf(255))) // 215 °C is outside the 200 max
    }

    @Test fun quotedCsvFieldsStayInTheirColumns() {
        val csv = "\"Name\",\"ShortName\",\"ModeAndPID\",\"Equation\",\"Min Value\",\"Max Value\",\"Units\"\n" +
            "\"Oil Temp, sump\",\"OilT\",\"22 005C\",\"A-40\",\"-40\",\"200\",\"°C\"\n"
        val oil = SignalImport.torqueCsv(csv).single()
        assertEquals("22005C", oil.block)
        // The quoted label keeps its inner comma instead of shifting the columns after it.
        assertEquals("Oil Temp, sump", oil.label)
        assertEquals(200.0, oil.max, 0.0)
    }

    @Test fun everyRowOfAnExportIsKept() {
        // With no header row, the first line is still read as data, so both signals are kept.
        val csv = "Oil Temp,OilT,22 005C,A-40,-40,200,°C\nOil Pressure,OilP,22 005D,A*4,0,1000,kPa\n"
        assertEquals(listOf("22005C", "22005D"), SignalImport.torqueCsv(csv).map { it.block })
    }
}
