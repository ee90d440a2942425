/*
 * Lets the user pick a text file and sends its contents, decoded as UTF-8, to the torque summary
 * request. The result is stored, and the importing flag is held true while the request runs.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.model.TorqueSummaryDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.platform.PlatformServices

internal suspend fun importTorqueSummary(
    services: PlatformServices,
    importing: MutableState<Boolean>,
    api: GcApi,
    torque: MutableState<TorqueSummaryDto?>,
) {
    // If the pick is cancelled, the function returns before the importing flag or the summary is
    // changed.
    val file = services.pickFile("text/*") ?: return
    importing.value = true
    // A failed request clears the summary instead of propagating the error.
    torque.value = runCatching { api.torqueSummary(file.bytes.decodeToString()) }.getOrNull()
    importing.value = false
}
