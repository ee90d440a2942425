/*
 * Deletes a device by its id, then refetches the device list into devices.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.model.DeviceDto
import com.drarolix.core.net.GcApi

suspend fun deleteDeviceAndReload(api: GcApi, dto: DeviceDto, devices: MutableState<List<DeviceDto>>) {
    runCatching { api.deleteDevice(dto.id) }
    // A failed fetch stores an empty list rather than keeping the old one.
    val fresh = runCatching { api.devices() }.getOrElse { emptyList() }
    devicesPanelSetDevices(devices, fresh)
}
