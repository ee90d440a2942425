/*
 * STAND-IN for a paired ELM327 adapter on Bluetooth Classic (SPP), under Robolectric's Bluetooth
 * shadows. Not a real device: install() switches Bluetooth on, names the remote device and adds it to
 * the paired set, and a pump thread joins the RFCOMM socket the device hands out to an Elm327StandIn.
 * Bytes the app writes to socket.outputStream reach the adapter (each `\r` runs a command), and the
 * adapter's replies are fed into socket.inputStream, so the app's own socket code (BtClassicTransport,
 * ElmSession) stays in the path. When the app closes the socket, the next connect gets a fresh one,
 * as a real adapter accepts a new connection. close() stops the pump (tests: when done).
 */
package com.drarolix.stubs.btclassic

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.drarolix.stubs.elm327.Elm327StandIn
import java.io.IOException
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

class BtElmAdapter(
    val elm: Elm327StandIn = Elm327StandIn(),
    val name: String = "OBDII",
    val address: String = "00:1D:A5:68:98:8B",
) : AutoCloseable {

    @Volatile private var running = false
    private var pump: Thread? = null

    /** Bluetooth on, the adapter paired (added to any devices paired already) and answering. */
    fun install(context: Context): BtElmAdapter {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The bond is set directly: no createBond() call, pairing request or PIN exchange takes
        // place, as it would for a real adapter.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        running = true
        pump = Thread({ pump(device) }, "bt-elm-$address").apply { isDaemon = true; start() }
        return this
    }

    override fun close() {
        running = false
        pump?.join(2000)
    }

    private fun pump(device: BluetoothDevice) {
        val buf = ByteArray(512)
        while (running) {
            try {
                // The device hands out one RFCOMM socket at a time; this is the one the app gets.
                val socket: BluetoothSocket = device.createRfcommSocketToServiceRecord(SPP)
                val shadow = shadowOf(socket)
                if (ReflectionHelpers.getField<Any>(shadow, "state").toString() == "CLOSED") {
                    // The app hung up: drop what the adapter still had to say and accept a new link.
                    while (elm.inputStream.available() > 0) elm.inputStream.read(buf, 0, buf.size)
                    ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
                    continue
                }
                var moved = false
                val sink = shadow.outputStreamSink
                val fromApp = sink.available()
                if (fromApp > 0) {
                    val n = sink.read(buf, 0, minOf(fromApp, buf.size))
                    elm.outputStream.write(buf, 0, n)
                    moved = true
                }
                val fromElm = elm.inputStream.available()
                if (fromElm > 0) {
                    val n = elm.inputStream.read(buf, 0, minOf(fromElm, buf.size))
                    shadow.inputStreamFeeder.write(buf, 0, n)
                    shadow.inputStreamFeeder.flush()
                    moved = true
                }
                if (!moved) Thread.sleep(2)
            } catch (e: IOException) {
                // A broken pipe (the app's reading thread is gone): wait for the next link.
                Thread.sleep(10)
            }
        }
    }

    private companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
