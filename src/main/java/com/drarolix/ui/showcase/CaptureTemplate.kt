/*
 * Reads the engine's current offset into one template slot, then saves the updated list through
 * the preferences.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.obd.AirSuspensionEngine
import com.drarolix.ui.platform.AppPrefs

suspend fun captureTemplate(
    engine: AirSuspensionEngine,
    templates: MutableState<List<AirSuspensionEngine.Offset?>>,
    i: Int,
    prefs: AppPrefs?,
) {
    // If nothing is captured, the function returns and leaves the templates and prefs unchanged.
    val offset = engine.captureOffset() ?: return
    val next = templates.value.toMutableList()
    // Only the copy is changed, and an index outside the list's range throws.
    next[i] = offset
    saveTemplates(prefs, templates, next)
}
