/*
 * Stand-in for the adapter's Bluetooth LE side: puts a SimTap on the air under Robolectric's BLE
 * shadows. It advertises the Nordic UART service and the tap's name to ShadowBluetoothLeScanner, so the
 * app's own CanTapBleScanner and CanTapBle.scanForTap find it; on connectGatt it accepts the
 * connection and offers the NUS service through ShadowBluetoothGatt (MTU, discovery, the notify
 * descriptor and writes all go through the shadow). It takes the place of the GATT server on the far
 * end: written bytes are split into command lines for the tap, and every line the tap answers is sent
 * back as a TX notification.
 */
package com.drarolix.stubs.cantap

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

class SimBlePeripheral(private val tap: SimTap, val address: String = "C0:FF:EE:00:00:01") {

    /** Switches Bluetooth on and starts advertising, so any scan from now on sees the tap. */
    fun install(context: Context, rssi: Int = -50) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(tap.name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi, 0L))
    }

    /** Flags, the NUS service UUID and the complete local name, as the firmware advertises them. */
    private fun advert(): ByteArray {
        val name = tap.name.toByteArray()
        val uuid = ByteBuffer.allocate(16).putLong(NUS.mostSignificantBits).putLong(NUS.leastSignificantBits).array().reversedArray()
        // The name goes into the same record however long it is, so the default name makes the
        // advertisement 35 bytes long, while a legacy advertisement on the air holds at most 31
        // bytes.
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
    }

    private fun accept(gatt: BluetoothGatt) {
        val sg = shadowOf(gatt)
        val app = sg.gattCallback
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val tx = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        sg.addDiscoverableService(BluetoothGattService(NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(rx); addCharacteristic(tx)
        })
        sg.allowCharacteristicNotification(tx)
        var notifying = false
        val buf = StringBuilder()
        sg.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(g, d, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                buf.append(String(c.value))
                while (buf.contains('\n')) {
                    val line = buf.substring(0, buf.indexOf('\n')); buf.delete(0, line.length + 1)
                    tap.input(line.trim())
                }
            }
        })
        // Each answer line goes out as one notification of any length, while a real ATT
        // notification carries at most MTU − 3 bytes.
        tap.onLine { if (notifying) app.onCharacteristicChanged(gatt, tx, "$it\n".toByteArray()) }
        runBlocking { tap.open() }
        sg.notifyConnection(address)
    }

    companion object {
        val NUS: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
