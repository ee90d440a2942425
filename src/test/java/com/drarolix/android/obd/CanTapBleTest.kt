/*
 * Runs the BLE path from scan to engine against SimBlePeripheral. The scanner finds the simulated
 * board, and linkFor turns the found device into a link and stops scanning. AirSuspensionEngine
 * then exchanges commands over that link until stopLink closes it.
 */
package com.drarolix.android.obd

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.drarolix.core.obd.AirSuspensionEngine
import com.drarolix.stubs.cantap.SimBlePeripheral
import com.drarolix.stubs.cantap.SimTap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CanTapBleTest {
    @Test fun scannerFindsTheDiagBoardAndTheEngineTalksOverGatt() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both runtime permissions are granted before the scanner starts, because scanning and the
        // GATT connection require them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val tap = SimTap(name = "Diag W211")
        SimBlePeripheral(tap).install(app)

        val scanner = CanTapBleScanner(app)
        scanner.start()
        assertTrue(scanner.scanning.value)
        // single() fails if the scan found no device or more than one.
        val dev = scanner.devices.value.single()
        assertEquals("Diag W211", dev.name)
        assertTrue(dev.known)

        val link = scanner.linkFor(dev.id)
        assertFalse(scanner.scanning.value)
        val engine = AirSuspensionEngine(link)
        engine.start()
        assertTrue(link.isOpen)
        assertEquals("v12", engine.state.value.fwVersion)
        engine.refreshHeight()
        assertEquals(AirSuspensionEngine.Offset(2, 1, -3), engine.state.value.height)
        // tap.received keeps the commands in the order they arrived, so this also shows that start
        // sent only HELLO and refreshHeight sent only AIR HEIGHT.
        assertEquals(listOf("HELLO", "AIR HEIGHT"), tap.received)

        engine.stopLink()
        assertFalse(link.isOpen)
        assertFalse(engine.state.value.connected)
    }
}
