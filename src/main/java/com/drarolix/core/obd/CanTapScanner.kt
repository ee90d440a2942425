package com.drarolix.core.obd

import kotlinx.coroutines.flow.StateFlow

/**
 * Поиск BLE-устройств CAN-тапа. [linkFor] создаёт
 * линию для выбранного устройства.
 */
interface CanTapScanner {
    /**
     * StateFlow always holds a current value, so new collectors get the latest list at once.
     */
    val devices: StateFlow<List<BleDevice>>
    val scanning: StateFlow<Boolean>
    val error: StateFlow<String?>

    fun start()
    fun stop()

    /** Линия для устройства [deviceId]. */
    fun linkFor(deviceId: String): CanTapLink
}
