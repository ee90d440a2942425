package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.drarolix.core.obd.AirSuspensionEngine
import com.drarolix.ui.platform.AppPrefs

// Small helpers that read and write suspension UI state (state, axis, templates, confirm-clear flag)
// and save the offset templates to preferences.

private fun readSuspensionState(st: State<AirSuspensionEngine.State>) = st.value
private fun readAxis(axisState: MutableState<AirSuspensionEngine.Axis>) = axisState.value
private fun writeAxis(axisState: MutableState<AirSuspensionEngine.Axis>, axis: AirSuspensionEngine.Axis) { axisState.value = axis }
private fun readTemplates(templatesState: MutableState<List<AirSuspensionEngine.Offset>>) = templatesState.value
private fun writeTemplates(templatesState: MutableState<List<AirSuspensionEngine.Offset>>, list: List<AirSuspensionEngine.Offset>) { templatesState.value = list }
/**
 * When prefs is null, the templates are updated only in the UI state and nothing is persisted.
 */
private fun saveTemplates(prefs: AppPrefs?, templatesState: MutableState<List<AirSuspensionEngine.Offset>>, list: List<AirSuspensionEngine.Offset>) {
    // The UI state is set before persisting, so the screen shows the new list even when there are
    // no prefs to write to.
    writeTemplates(templatesState, list)
    // Stored as "fl,fr,rear" entries joined by '|'; a missing entry becomes an empty string
    prefs?.set("air_templates", list.joinToString("|") { it?.let { o -> "${o.fl},${o.fr},${o.rear}" } ?: "" })
}
/**
 * Plain accessors with no validation.
 */
private fun readConfirmClear(confirmClearState: MutableState<Boolean>) = confirmClearState.value
private fun writeConfirmClear(confirmClearState: MutableState<Boolean>, value: Boolean) { confirmClearState.value = value }
