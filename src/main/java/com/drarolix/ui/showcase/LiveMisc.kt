package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcScreen

@Composable
fun LiveServiceLog(api: GcApi, modifier: Modifier = Modifier) {
    // Held outside key so the choice survives the restart.
    var allVehicles by remember { mutableStateOf(false) }
    // Switching between one vehicle and all vehicles restarts the loader.
    key(allVehicles) {
        // The key block gives a fresh lambda per toggle, so the captured allVehicles is never
        // stale.
        val load = remember(api) {
            suspend {
                val all = if (allVehicles) {
                    // Here a failed vehicle list or log becomes empty data; the single-vehicle
                    // path lets errors reach the loader.
                    runCatching { api.vehicles().filter { it.isActiveStatus() } }
                        .getOrDefault(emptyList())
                        .flatMap { vehicle -> runCatching { api.serviceLog(vehicle.id) }.getOrDefault(emptyList()) }
                } else {
                    api.activeVehicle()?.let { vehicle -> api.serviceLog(vehicle.id) } ?: emptyList()
                }
                // Newest first, merged across vehicles.
                all.sortedByDescending { it.performedAt }
            }
        }
        LiveLoader(loadingText = "Завантажуємо журнал…", load = load, modifier = modifier) { entries, _ ->
            GcScreen {
                LiveServiceLogContent(
                    entries = entries,
                    allVehicles = allVehicles,
                    onAllVehiclesChange = { allVehicles = it },
                )
            }
        }
    }
}
