/*
 * Lists paired Bluetooth devices and does a one-shot OBD read over an RFCOMM serial socket. `scan`
 * connects, passes the socket streams to ElmSession, and must call `init` before `readSnapshot`.
 * The adapter is fetched again on each call and is never cached.
 */
package com.drarolix.android.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class ObdClient(private val context: Context) {

    /**
     * Returns null if the service is not a BluetoothManager or has no adapter; callers treat null
     * as Bluetooth being unavailable.
     */
    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter

    fun isBluetoothOn(): Boolean = adapter()?.isEnabled == true

    /**
     * Sorting on a Boolean in descending order puts true first, and the sort is stable, so devices
     * keep their paired order within each group.
     */
    fun bondedDevices(): List<ObdDevice> {
        val a = adapter() ?: return emptyList()
        return a.bondedDevices
            ?.map { ObdDevice(name = it.name ?: it.address, address = it.address) }
            ?.sortedByDescending { it.looksLikeObd }   // obd-named first
            ?: emptyList()
    }

    /** One-shot read: connect, init the ELM327 session and read a snapshot. */
    suspend fun scan(address: String): Result<ObdSnapshot> = withContext(Dispatchers.IO) {
        // A missing adapter becomes a failed Result instead of an exception.
        val device = adapter()?.getRemoteDevice(address)
            ?: return@withContext Result.failure(IllegalStateException("Bluetooth недоступний"))
        var socket: BluetoothSocket? = null
        try {
            // Wrapped in runCatching so that a failure to cancel discovery does not abort the
            // scan.
            runCatching { adapter()?.cancelDiscovery() }   // stop any discovery before connecting
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()
            val session = ElmSession(socket.inputStream, socket.outputStream)
            session.init()
            Result.success(session.readSnapshot())
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Runs on both success and failure, and close errors are swallowed so they cannot
            // replace the returned Result.
            try { socket?.close() } catch (ignored: Throwable) {}
        }
    }
}

/** SPP (serial port profile) UUID. */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
