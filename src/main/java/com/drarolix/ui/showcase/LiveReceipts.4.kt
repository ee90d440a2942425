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

/** Tiny stat tile. */
@Composable
private fun StatMini(label: String, value: String, modifier: Modifier = Modifier, warn: Boolean = false) {
    val c = GcTheme.colors
    Column(
        modifier
            .clip(GcRadius.md)
            .background(c.surfaceInset)
            .padding(horizontal = GcSpace.md, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = label.uppercase(), color = c.fgFaint, maxLines = 1, style = GcTheme.type.caption)
        // With warn set, the value is drawn in the accent colour.
        Text(text = value, color = if (warn) c.accent else c.fg, maxLines = 1, style = GcTheme.type.heading)
    }
}
