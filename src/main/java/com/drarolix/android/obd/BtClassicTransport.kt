/*
 * Carries ELM327 text commands over a Bluetooth Classic RFCOMM socket: open connects to the device
 * at the given address and keeps its streams, and command writes the command plus a carriage
 * return and then polls input until the '>' prompt or a timeout. open must come first, since
 * command fails while the streams are null. The socket and streams are shared state that
 * closeBlocking clears.
 */
package com.drarolix.android.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.drarolix.core.obd.ObdTransport
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * ELM327 по Bluetooth Classic (SPP): команда + `\r`, ответ до промпта `>`.
 * Реализует [ObdTransport] поверх сырого RFCOMM-сокета.
 */
class BtClassicTransport(
    private val context: Context,
    private val address: String,
) : ObdTransport {

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    /**
     * Held across both the write and the read, so one command's reply is fully read before the
     * next command is written.
     */
    private val lock = Mutex()

    private fun getAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    override val isOpen: Boolean
        get() = socket?.isConnected == true

    override suspend fun open() = withContext(Dispatchers.IO) {
        val dev = getAdapter()?.getRemoteDevice(address)
            ?: error("Bluetooth недоступний")
        // Гасим discovery перед коннектом.
        runCatching { getAdapter()?.cancelDiscovery() }
        val s = dev.createRfcommSocketToServiceRecord(SPP_UUID)
        // A failed connect closes the socket, so its native resources are not leaked.
        try { s.connect() } catch (e: IOException) { runCatching { s.close() }; throw e }
        // The fields are set only after connect succeeds, so a failed open leaves them unchanged.
        socket = s
        input = s.inputStream
        output = s.outputStream
    }

    override suspend fun command(cmd: String, timeoutMs: Long): String = lock.withLock {
        withContext(Dispatchers.IO) {
            val out = output ?: error("Транспорт закрито")
            val inp = input ?: error("Транспорт закрито")
            out.write((cmd + "\r").toByteArray())
            out.flush()
            readUntilPrompt(inp, timeoutMs)
        }
    }

    /** Читает поток до `>` (промпт ELM327) или до таймаута. */
    private fun readUntilPrompt(inp: InputStream, timeoutMs: Long): String {
        val sb = StringBuilder()
        val chunk = ByteArray(256)
        // The deadline is wall-clock time: with timeoutMs = 1000 the loop gives up after about 1 s
        // and returns whatever it has read, which may be empty or lack '>'.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Polling available() with 8 ms sleeps keeps the loop from blocking in read, so the
            // deadline is still checked.
            if (inp.available() <= 0) { Thread.sleep(8); continue }
            val n = inp.read(chunk)
            if (n <= 0) continue
            sb.append(String(chunk, 0, n))
            // Bytes after '>' in the same chunk stay in the result.
            if (sb.indexOf(">") >= 0) break
        }
        return sb.toString()
    }

    override suspend fun close() = withContext(Dispatchers.IO) { closeBlocking() }

    /**
     * The non-suspending path. Close errors are ignored, and the fields are nulled, so isOpen
     * turns false and command fails.
     */
    fun closeBlocking() {
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    private companion object {
        /** Стандартный SPP UUID. */
        val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
