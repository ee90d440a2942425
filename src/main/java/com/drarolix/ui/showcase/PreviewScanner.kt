/*
 * A CanTapScanner whose device list is fixed when it is built; it never reports scanning or an
 * error, and start and stop do nothing.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.BleDevice
import com.drarolix.core.obd.CanTapLink
import com.drarolix.core.obd.CanTapScanner

import kotlinx.coroutines.flow.MutableStateFlow

private class PreviewScanner(initial: List<BleDevice>) : CanTapScanner {
    override val scanning = MutableStateFlow(false)
    override val devices = MutableStateFlow(initial)
    override val error = MutableStateFlow<String?>(null)
    override fun start() {}
    override fun stop() {}
    /**
     * Every device id, known or not, gets the same shared NoopLink object.
     */
    override fun linkFor(deviceId: String): CanTapLink = NoopLink
}
