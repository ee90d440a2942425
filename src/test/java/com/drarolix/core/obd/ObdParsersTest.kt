/*
 * Feeds raw adapter replies to the OBD-II mode 01/02, DTC, VIN, voltage and readiness parsers, to
 * the KWP parsers, and to the signal equations. Good replies must decode, including those with
 * echo lines, unspaced hex and numbered multi-line CAN frames. Status banners, negative replies,
 * padding and malformed input must give null or an empty list.
 */
package com.drarolix.core.obd

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Error paths of the ELM327/OBD-II and KWP reply parsers: NO DATA, echo, status banners, garbage. */
class ObdParsersTest {

    @Test fun mode01DataSkipsEchoAndSearchingAndRejectsStatusAndGarbage() {
        // The echoed 010C line is skipped, and the bytes after 41 0C are returned.
        assertArrayEquals(intArrayOf(0x1A, 0xF8), mode01Data("010C\r41 0C 1A F8\r\r>", "0C"))
        assertArrayEquals(intArrayOf(0x3C), mode01Data("SEARCHING...\r410D3C\r\r>", "0D"))
        assertNull(mode01Data("NO DATA\r\r>", "0C"))
        assertNull(mode01Data("CAN ERROR\r\r>", "0C"))
        assertNull(mode01Data("?\r\r>", "0C"))
        assertNull(mode01Data("41 0C\r\r>", "0C")) // the PID echo with no data
        assertNull(mode01Data("7F 01 12\r\r>", "0C"))
        assertNull(mode02Data("NO DATA", "0C"))
    }

    @Test fun dtcVinVoltageAndReadinessParsersRejectNoDataAndGarbage() {
        // Each code is two bytes: 01 33 gives P0133, and C1 23 has both top bits set, giving
        // U0123. The trailing 00 00 pair is dropped.
        assertEquals(listOf("P0133", "U0123"), decodeDtcs("03\r43 01 33 C1 23 00 00\r\r>", "43"))
        // K-line: one 43 line per three codes.
        assertEquals(listOf("P0301", "P0420", "P0128", "P0113", "P0171"),
            decodeDtcs("43 03 01 04 20 01 28\r43 01 13 01 71 00 00\r\r>", "43"))
        assertTrue(decodeDtcs("NO DATA\r\r>", "43").isEmpty())
        assertTrue(decodeDtcs("47 00 00 00 00 00 00", "47").isEmpty()) // padding only
        assertTrue(decodeDtcs("BUS INIT: ...ERROR", "43").isEmpty())
        assertNull(decodeVin("NO DATA"))
        assertNull(decodeVin("49 02 01 00 00 00 57")) // too short for a VIN
        assertNull(decodeVoltage("?"))
        assertNull(decodeReadiness("41 01 83"))
        // Byte 83 has the high MIL bit set and 3 in its low seven bits.
        val r = decodeReadiness("41 01 83 07 65 01")!!
        assertTrue(r.milOn)
        assertEquals(3, r.dtcCount)
        assertEquals(listOf("Каталізатор"), r.monitors.filter { !it.ready }.map { it.name })
    }

    @Test fun aStatusBannerWithHexLettersIsStatusOnly() {
        assertTrue(isStatusOnly("SEARCHING...\rNO DATA\r\r>"))
    }

    @Test fun canDtcReplySkipsItsCountByte() {
        // The leading 02 is the code count, not part of the first code. In the numbered reply
        // below, the count 04 stops decoding after four codes, before the padding.
        assertEquals(listOf("P0133", "U0123"), decodeDtcs("43 02 01 33 C1 23\r\r>", "43"))
        // longer than one frame: numbered lines go on, padded after the counted codes
        assertEquals(listOf("P0101", "P0102", "P0103", "P0104"),
            decodeDtcs("00A\r0: 43 04 01 01 01 02\r1: 01 03 01 04 00 00 00\r\r>", "43"))
    }

    @Test fun canVinJoinsItsNumberedContinuationLines() {
        val vin = "014\r0: 49 02 01 57 56 57\r1: 5A 5A 5A 31 4B 5A 41\r2: 57 30 30 30 30 30 31\r\r>"
        // The header 014 means 20 bytes: a three-byte reply prefix and the 17 VIN characters,
        // joined across the numbered lines.
        assertEquals("WVWZZZ1KZAW000001", decodeVin(vin))
    }

    @Test fun kwpParsersRejectNegativeAndEmptyRepliesAndJoinMultiFrames() {
        assertFalse(MercedesKwp.isPositive("7F 10 12\r\r>", 0x10))
        assertFalse(MercedesKwp.isPositive("NO DATA\r\r>", 0x10))
        // 50 is the positive reply to service 10, since a positive reply is the service plus 40
        // hex.
        assertTrue(MercedesKwp.isPositive("1092\r50 92\r\r>", 0x10)) // echo line ignored
        assertNull(MercedesKwp.recordAfter("7F2112", "6131"))
        assertNull(MercedesKwp.recordAfter("6131\r\r>", "6131"))
        val vin = "013\r0: 5A 88 57 44 44 32\r1: 31 39 33 37 35 31 41\r2: 30 36 30 32 39 37 00\r\r>"
        assertEquals("WDD2193751A060297", MercedesKwp.decodeVin(vin))
        assertNull(MercedesKwp.decodeVin("7F 1A 11"))
        // After 58 and the count 02, each record is three bytes: a two-byte code and a status byte
        // that is dropped.
        assertEquals(listOf("0301", "0420"), MercedesKwp.decodeDtcs("58 02 03 01 A0 04 20 20").map { it.hex })
        assertTrue(MercedesKwp.decodeDtcs("7F 18 12").isEmpty())
    }

    @Test fun signalEquationsDecodeOrGiveNullOnBadInput() {
        val rec = intArrayOf(0x1A, 0xF8)
        // 26 × 256 + 248 = 6904, and 6904 / 4 = 1726.
        assertEquals(1726.0, SignalDef(PidKind.RPM, "2131", 0, equation = "(A*256+B)/4").extract(rec)!!, 1e-9)
        // −26 / 2 + −1 = −14.
        assertEquals(-14.0, SignalDef(PidKind.COOLANT, "2130", 0, equation = "-A/2+-1").extract(intArrayOf(26))!!, 1e-9)
        assertNull(SignalDef(PidKind.RPM, "2131", 1, equation = "(A*256+B)/4").extract(rec)) // B past the record
        assertNull(SignalDef(PidKind.RPM, "2131", 0, equation = "(A*256+").extract(rec))
        // B is 0xF8 = 248, so the divisor is zero and extract gives null.
        assertNull(SignalDef(PidKind.RPM, "2131", 0, equation = "A/(B-248)").extract(rec)) // division by zero
    }
}
