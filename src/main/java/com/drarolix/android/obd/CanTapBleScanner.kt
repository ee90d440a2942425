/*
 * Runs a time-limited BLE scan and publishes three StateFlows: whether a scan is running, the
 * devices seen so far, and the latest error text. start() checks permissions, the adapter and the
 * LE scanner, clears earlier results, starts an unfiltered low-latency scan and posts an auto-stop
 * on a main-thread handler. stop() and a failed scan both cancel that post. Each result goes
 * through add(), which keeps one entry per address and republishes the list. linkFor() ends any
 * scan before returning a CanTapBle for the chosen device.
 */
package com.drarolix.android.obd

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.drarolix.core.obd.BleDevice
import com.drarolix.core.obd.CanTapLink
import com.drarolix.core.obd.CanTapScanner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lint's missing-permission warning is suppressed for the whole class; start() checks permissions
 * at runtime before scanning.
 */
@SuppressLint("MissingPermission")
class CanTapBleScanner(private val context: Context) : CanTapScanner {

    private val _scanning = MutableStateFlow(false)
    private val _devices = MutableStateFlow<List<BleDevice>>(emptyList())
    private val _error = MutableStateFlow<String?>(null)

    override val scanning: StateFlow<Boolean> = _scanning.asStateFlow()
    override val devices: StateFlow<List<BleDevice>> = _devices.asStateFlow()
    override val error: StateFlow<String?> = _error.asStateFlow()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by device address in first-seen order, so a repeat result replaces its entry and keeps
     * the name and RSSI current.
     */
    private val found = LinkedHashMap<String, BleDevice>()

    /**
     * Read from the system service on every access; it is null if the service or its adapter is
     * absent.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, r: ScanResult) = add(r)
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::add)
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets start() run again; the pending auto-stop is dropped so it
            // cannot end that later scan.
            handler.removeCallbacksAndMessages(null)
            _scanning.value = false
            _error.value = "Скан не вдався (код $errorCode). Перезапусти Bluetooth."
        }
    }

    private fun add(r: ScanResult) {
        val rec = r.scanRecord
        // The name comes from the advertisement, or else from the device; if both are null or
        // reading the device name throws, the result is dropped.
        val name = rec?.deviceName ?: runCatching { r.device.name }.getOrNull() ?: return
        if (name.isBlank()) return
        val hasNus = rec?.serviceUuids?.any { it.uuid.toString().equals(NUS, true) } == true
        // Known means it advertises the NUS service UUID or has a name containing either marker,
        // matched case-insensitively.
        val known = hasNus || name.contains("CAN-Tap", true) || name.contains("DraroLix", true)
        found[r.device.address] = BleDevice(r.device.address, name, r.rssi, known)
        // For example, a known device at -80 sorts before an unknown one at -40, and two known
        // devices at -50 and -70 keep that order.
        _devices.value = found.values.sortedWith(compareByDescending<BleDevice> { it.known }.thenByDescending { it.rssi })
    }

    private fun missingPermissions(): List<String> {
        // Android 12 and later need the scan and connect permissions; older versions need fine
        // location instead.
        val need = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return need.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    }

    override fun start() {
        _error.value = null
        val missing = missingPermissions()
        if (missing.isNotEmpty()) {
            (context as? Activity)?.let { ActivityCompat.requestPermissions(it, missing.toTypedArray(), 3239) }
            _error.value = "Дай дозвіл на Bluetooth і натисни «Сканувати» ще раз."
            return
        }
        val a = adapter
        if (a == null || !a.isEnabled) {
            _error.value = "Увімкни Bluetooth."
            return
        }
        val scanner = a.bluetoothLeScanner
        if (scanner == null) { _error.value = "BLE недоступний на цьому телефоні."; return }
        // The checks above run even during a scan, so their errors still show; a running scan is
        // never restarted.
        if (_scanning.value) return
        found.clear()
        _devices.value = emptyList()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Null filters report every advertiser, and add() does the selecting.
        val started = runCatching { scanner.startScan(null, settings, callback) }
        started.exceptionOrNull()?.let {
            _error.value = "Не вдалося почати скан: ${it.message}"
            return
        }
        _scanning.value = true
        // Ends the scan after STOP_AFTER_MS, which is twelve seconds.
        handler.postDelayed({ stop() }, STOP_AFTER_MS)
    }

    override fun stop() {
        // Does nothing without an active scan, so repeated calls have no effect.
        if (!_scanning.value) return
        handler.removeCallbacksAndMessages(null)
        // Any exception from stopping is swallowed, so the flag is still cleared.
        runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
        _scanning.value = false
    }

    override fun linkFor(deviceId: String): CanTapLink {
        // The scan ends before the link for deviceId is created.
        stop()
        return CanTapBle(context, deviceId)
    }

    private companion object {
        const val STOP_AFTER_MS = 12_000L
        const val NUS = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    }
}
