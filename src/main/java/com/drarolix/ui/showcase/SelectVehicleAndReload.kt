/*
 * Asks the server to make vehicle id active, then increments reload even when that call fails.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.net.GcApi

internal suspend fun selectVehicleAndReload(api: GcApi, id: String, reload: MutableState<Int>) {
    runCatching { api.setActiveVehicle(id) }
    reload.value += 1
}
