package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.drarolix.core.net.GcApi
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Picks an image and ingests it, unless a scan is already running or no platform services exist. */
private fun runUpload(platform: PlatformServices?, scope: CoroutineScope, scanning: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>, api: GcApi, onReload: () -> Unit, openId: MutableState<String?>) {
    // A tap while scanning.value is true, or with no platform services, does nothing, so only one
    // pick-and-ingest runs from here at a time.
    if (scanning.value || platform == null) return
    scope.launch {
        // Clearing the previous error before the picker opens means a cancelled pick leaves no
        // stale message.
        error.value = null
        // A null result from the picker ends the coroutine quietly, without calling ingest.
        val file = platform.pickImage() ?: return@launch
        ingest(scanning, notice, api, onReload, openId, error, file.bytes, file.sha256, file.filename, file.mime)
    }
}
