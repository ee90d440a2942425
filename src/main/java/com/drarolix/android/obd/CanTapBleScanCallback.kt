/*
 * Completes a deferred with the device from the first BLE scan result, and ignores every result
 * that arrives after it is complete.
 */
package com.drarolix.android.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import kotlinx.coroutines.CompletableDeferred

class CanTapBleScanCallback(
    private val result: CompletableDeferred<BluetoothDevice>,
) : ScanCallback() {

    override fun onScanResult(callbackType: Int, r: ScanResult) {
        if (!result.isCompleted) result.complete(r.device)
    }
}
