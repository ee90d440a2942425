package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntSize

import com.drarolix.core.model.MediaDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.media.composeAnnotatedImage
import com.drarolix.ui.platform.sha256Hex
import com.drarolix.ui.theme.GcMotion

private fun annotateDialogStrokes(current: MutableState<List<Offset>>) = current.value

private fun annotateDialogSaving(saving: MutableState<Boolean>) = saving.value

private fun setAnnotateDialogStrokes(current: MutableState<List<Offset>>, value: List<Offset>) { current.value = value }

private fun setAnnotateDialogSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

private fun annotateDialogCanvasSize(canvasSize: MutableState<IntSize>) = canvasSize.value

private fun annotateDialogError(errorState: MutableState<String?>) = errorState.value

private fun setAnnotateDialogCanvasSize(canvasSize: MutableState<IntSize>, value: IntSize) { canvasSize.value = value }

private fun setAnnotateDialogError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

/**
 * Normalizes the drawn strokes by the draw canvas size, bakes them as an amber,
 * relative-width stroke onto the source image, then replaces the media (or uploads
 * a copy of it). The source image comes from the media's download URL, falling back
 * to [url]. [canvasSize] is the draw canvas's rendered pixel size.
 */
private suspend fun annotateDialogSave(
    url: String?,
    strokes: SnapshotStateList<List<Offset>>,
    canvasSize: MutableState<IntSize>,
    saving: MutableState<Boolean>,
    errorState: MutableState<String?>,
    item: MediaDto,
    api: GcApi,
    onDone: () -> Unit,
    asCopy: Boolean,
) {
    // Set before any network work and cleared on every exit below, so the saving flag never stays
    // on after a return.
    setAnnotateDialogSaving(saving, true)
    setAnnotateDialogError(errorState, null)
    // Any failure of the download-URL call falls back to [url]; if both are unavailable, ref is
    // null and the error path below runs.
    val ref = runCatching { api.mediaDownloadUrl(item.id) }.getOrNull() ?: url?.let(::mediaModel)
    val src = ref?.let { runCatching { api.fetchBytes(it) }.getOrNull() }
    val size = annotateDialogCanvasSize(canvasSize)
    // A zero width means the canvas has no measured size yet, and the division below would produce
    // infinities.
    if (src == null || size.width == 0) {
        setAnnotateDialogError(errorState, "Не вдалося отримати зображення.")
        setAnnotateDialogSaving(saving, false)
        return
    }
    // Strokes become canvas fractions so they map onto the image at any resolution, e.g. (150,
    // 300) on a 300×600 canvas becomes (0.5, 0.5).
    val normalized = strokes.map { stroke ->
        stroke.map { Pair(it.x / size.width, it.y / size.height) }
    }
    val out = composeAnnotatedImage(src, normalized, 0.012f, 0xFFF59E0B)
    if (out == null) {
        setAnnotateDialogError(errorState, "Анотація недоступна на цій платформі.")
        setAnnotateDialogSaving(saving, false)
        return
    }
    val sha = sha256Hex(out)
    // "photo.jpg" becomes "photo-annotated.png"; a name without a dot is kept whole before the
    // suffix.
    val name = item.filename.substringBeforeLast('.') + "-annotated.png"
    val res = runCatching {
        if (asCopy) api.uploadMediaBytes(out, sha, name, "image/png")
        else api.replaceMediaBytes(item.id, out, sha, name, "image/png")
    }
    // Cleared before checking the result, so success and failure both end the saving state, and
    // onDone runs only on success.
    setAnnotateDialogSaving(saving, false)
    if (res.isSuccess) onDone() else setAnnotateDialogError(errorState, "Не вдалося зберегти.")
}
