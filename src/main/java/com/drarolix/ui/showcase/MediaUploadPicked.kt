/*
 * Lets the user pick an image and uploads it, raising the uploading flag while the call runs.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.net.GcApi
import com.drarolix.ui.platform.PlatformServices

internal suspend fun uploadPickedImage(
    platform: PlatformServices,
    onReload: () -> Unit,
    uploading: MutableState<Boolean>,
    api: GcApi,
) {
    // A cancelled pick returns early, with no flag change and no reload.
    val f = platform.pickImage() ?: return
    uploading.value = true
    // Failures are swallowed, so the flag resets and the list reloads either way.
    runCatching {
        api.uploadMediaBytes(f.bytes, f.sha256, f.filename, f.mime)
    }
    uploading.value = false
    onReload()
}
