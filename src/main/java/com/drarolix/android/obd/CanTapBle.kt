/*
 * Connects to one BLE adapter by address and exchanges text lines with it. open() sets a fresh
 * ready deferred, starts the GATT connection and waits while the callback object works through
 * connect, MTU request, service discovery and the notification descriptor write. Only that
 * descriptor write, a failed step or a disconnect completes ready. send() writes one
 * newline-terminated command under writeLock and waits for the write callback through written,
 * while TX notifications pass through feed() and pending to lineCb. release() is the one teardown
 * path; close() and a remote disconnect both go through it and then call disconnectCb.
 */
package com.drarolix.android.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import java.io.IOException
import java.util.UUID

import com.drarolix.core.obd.CanTapLink

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BLE [CanTapLink] to a CAN-Tap adapter or Diag board over the Nordic UART service: each command is
 * written to the RX characteristic as one line, and TX notifications are split into lines.
 */
@SuppressLint("MissingPermission")
class CanTapBle(private val context: Context, private val address: String) : CanTapLink {

    /**
     * Set by open() and cleared only by release(); a non-null value also marks the link as not yet
     * torn down, which close() and the disconnect callback both test.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Stored only on the success path of service discovery, so isOpen and send() need discovery to
     * have got that far.
     */
    private var rx: BluetoothGattCharacteristic? = null
    /** Completed once notifications are on (true) or the connection failed (false). */
    private var ready: CompletableDeferred<Boolean>? = null
    /** Completed by the write callback of the command in flight. */
    private var written: CompletableDeferred<Boolean>? = null
    /** GATT takes one write at a time. */
    private val writeLock = Mutex()
    /**
     * Holds text after the last newline until a later notification completes the line; feed()
     * locks on it while cutting lines out.
     */
    private val pending = StringBuilder()
    private var lineCb: (String) -> Unit = {}
    private var disconnectCb: () -> Unit = {}

    /**
     * Turns true as soon as discovery stores rx, which is before the notification descriptor write
     * has been confirmed.
     */
    override val isOpen: Boolean get() = gatt != null && rx != null

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    override suspend fun open() {
        val device = openDevice()
        // ready is replaced before connectGatt so that callbacks arriving early complete this
        // connection's deferred.
        val ok = CompletableDeferred<Boolean>().also { ready = it }
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // A timeout after CONNECT_MS gives null, so anything but true (a timeout or a failed step)
        // tears the half-open GATT down before throwing.
        if (withTimeoutOrNull(CONNECT_MS) { ok.awaitOk() } != true) {
            release()
            throw IOException("Не вдалося підключитися до $address")
        }
    }

    /** Scans for the adapter at [address] and returns the first advert's device. */
    suspend fun scanForTap(): BluetoothDevice {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: throw IOException("Увімкни Bluetooth.")
        val found = CompletableDeferred<BluetoothDevice>()
        val cb = CanTapBleScanCallback(found)
        val filter = ScanFilter.Builder().setDeviceAddress(address).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
        try {
            // SCAN_MS without a result becomes an IOException; the finally block stops the scan on
            // success, timeout and cancellation alike, and ignores errors from stopScan.
            return withTimeoutOrNull(SCAN_MS) { found.await() } ?: throw IOException("Пристрій $address не знайдено")
        } finally {
            runCatching { scanner.stopScan(cb) }
        }
    }

    override suspend fun close() {
        // Our own close reports the disconnect here; the GATT callback then finds the link gone.
        if (gatt == null) return
        // release() nulls gatt first, so a second close() returns at the null check without
        // reporting the disconnect again.
        release()
        disconnectCb()
    }

    /**
     * The mutex keeps one command in flight, so written always belongs to the write being awaited;
     * a closed link throws before anything is written.
     */
    override suspend fun send(cmd: String) = writeLock.withLock {
        val g = gatt
        val c = rx
        if (g == null || c == null) throw IOException("Лінк закрито")
        val done = CompletableDeferred<Boolean>().also { written = it }
        val bytes = (cmd + "\n").toByteArray()
        // A write the stack refuses fails at once; an accepted one must be confirmed by
        // onCharacteristicWrite with GATT_SUCCESS within WRITE_MS, and a disconnect completes
        // written with false.
        if (!write(g, c, bytes) || withTimeoutOrNull(WRITE_MS) { done.awaitOk() } != true) {
            throw IOException("Команду не записано: $cmd")
        }
    }

    override fun onLine(cb: (String) -> Unit) { lineCb = cb }

    override fun onDisconnect(cb: () -> Unit) { disconnectCb = cb }

    /**
     * Fields are cleared before disconnect and close, so isOpen turns false at once and a
     * disconnect callback arriving afterwards finds gatt null and does not report twice.
     */
    private fun release() {
        val g = gatt ?: return
        gatt = null
        rx = null
        runCatching { g.disconnect() }
        g.close()
    }

    /** Appends a notification and hands on every complete line ("\n"-terminated, "\r" dropped). */
    private fun feed(bytes: ByteArray) {
        // Example: notifications "41 0C 1A" then " F8\r\n>" give one line "41 0C 1A F8" and leave
        // ">" in pending; lines go out after the lock is left, and empty ones such as a bare
        // "\r\n" are dropped.
        val lines = synchronized(pending) {
            pending.append(String(bytes, Charsets.UTF_8))
            buildList {
                while (true) {
                    val i = pending.indexOf("\n")
                    if (i < 0) break
                    add(pending.substring(0, i).trimEnd('\r'))
                    pending.delete(0, i + 1)
                }
            }
        }
        lines.filter { it.isNotEmpty() }.forEach { lineCb(it) }
    }

    /**
     * From Android 13 the bytes go with the call and success is a status code; before that they
     * are set on the characteristic and the call's Boolean is the result.
     */
    @Suppress("DEPRECATION")
    private fun write(g: BluetoothGatt, c: BluetoothGattCharacteristic, bytes: ByteArray): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
        } else {
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            c.value = bytes
            g.writeCharacteristic(c)
        }

    @Suppress("DEPRECATION")
    private fun enableNotify(g: BluetoothGatt, d: BluetoothGattDescriptor): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
        } else {
            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(d)
        }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // When the MTU request cannot be issued, discovery starts directly so the chain still
            // reaches onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A larger MTU lets a whole command line go in one write.
                if (!g.requestMtu(MTU)) g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop fails whatever open() or send() is waiting on, so neither sits out its
                // full timeout.
                ready?.complete(false)
                written?.complete(false)
                // The board dropped the link (our own close has already cleared gatt).
                if (gatt != null) {
                    release()
                    disconnectCb()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(NUS)
            val rxc = svc?.getCharacteristic(RX_UUID)
            val txc = svc?.getCharacteristic(TX_UUID)
            val cccd = txc?.getDescriptor(CCCD)
            // A missing service, RX characteristic or TX descriptor, or a refused notification
            // setup, fails open() at once and leaves rx null.
            if (rxc == null || cccd == null || !g.setCharacteristicNotification(txc, true) || !enableNotify(g, cccd)) {
                ready?.complete(false)
                return
            }
            rx = rxc
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The only descriptor written is TX's notification switch, so its status is the
            // connection's final answer.
            ready?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            written?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            feed(value)
        }

        @Deprecated("Used before Android 13")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            c.value?.let { feed(it) }
        }
    }

    private companion object {
        /**
         * MTU is asked for after connecting; SCAN_MS, CONNECT_MS and WRITE_MS are millisecond
         * limits for the scan, the whole connect chain and one write's confirmation.
         */
        const val MTU = 247
        const val SCAN_MS = 12_000L
        const val CONNECT_MS = 10_000L
        const val WRITE_MS = 3_000L
        val NUS: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
