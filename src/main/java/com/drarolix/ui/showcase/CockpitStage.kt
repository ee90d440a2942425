/*
 * Cockpit screen state: loading, ready with data and optional label, or failed.
 */
package com.drarolix.ui.showcase

sealed interface CockpitStage {
    data object Loading : CockpitStage
    data class Ready(val data: CockpitData, val label: String?) : CockpitStage
    data class Error(val message: String?) : CockpitStage
}
