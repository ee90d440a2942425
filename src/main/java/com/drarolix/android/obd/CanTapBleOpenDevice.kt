/*
 * Opening a tap device just awaits scanForTap and returns the device it yields.
 */
package com.drarolix.android.obd

import android.bluetooth.BluetoothDevice

suspend fun CanTapBle.openDevice(): BluetoothDevice = scanForTap()
