package com.drarolix.core.obd

/** BLE-устройство, найденное при сканировании. */
data class BleDevice(
    val id: String,
    val name: String,
    val rssi: Int = 0,
    val known: Boolean = false,
    /** Already paired with the phone (e.g. the remembered last adapter). */
    val bonded: Boolean = false,
)
