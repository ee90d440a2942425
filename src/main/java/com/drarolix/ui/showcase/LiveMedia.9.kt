package com.drarolix.ui.showcase

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import com.drarolix.core.model.MediaDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch

/**
 * Annotation dialog for a saved photo. Strokes are drawn on a canvas overlaying the photo, then
 * saved either as a copy or over the original.
 */
@Composable
private fun AnnotateDialog(
    api: GcApi,
    m: MediaDto,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // Kept as state so adding or clearing a stroke redraws the canvas. Each stroke holds canvas
    // pixel positions.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // The drag in progress stays apart from finished strokes. It is replaced with a new list on
    // every event, so the state change triggers a redraw.
    val current = remember { mutableStateOf(emptyList<Offset>()) }
    // Stays IntSize.Zero until first layout. The renderer gets it so strokes can be related to the
    // area they were drawn on.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val url = m.viewUrl
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GcRadius.lg)
                .background(c.surface)
                .border(1.dp, c.line, GcRadius.lg)
                .padding(GcSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GcSpace.md),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "\u0410\u043d\u043e\u0442\u0430\u0446\u0456\u044f",
                    color = c.fg,
                    style = GcTheme.type.title,
                )
                Box(Modifier.clickableNoRipple(onDismiss)) {
                    GcIcon(GcIconKind.Close, tint = c.fgMuted, size = 20.dp)
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(220.dp, 380.dp)
                    .clip(GcRadius.md)
                    .background(c.surfaceInset)
                    .onSizeChanged { canvasSize.value = it }
                    .pointerInput(Unit) { annotateGestures(this, current, strokes) },
            ) {
                // Without a URL, strokes can still be drawn on the plain inset background.
                if (!url.isNullOrBlank()) {
                    AsyncImage(
                        model = mediaModel(url),
                        contentDescription = m.filename,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                Canvas(Modifier.fillMaxSize()) {
                    // Finished strokes plus the one still being drawn.
                    for (pts in strokes + listOf(current.value)) {
                        // A single point or an empty in-progress stroke cannot form a segment, so
                        // it is skipped.
                        if (pts.size >= 2) {
                            val path = Path().apply {
                                moveTo(pts[0].x, pts[0].y)
                                for (p in pts.drop(1)) {
                                    lineTo(p.x, p.y)
                                }
                            }
                            drawPath(path, Color(0xFFF59E0B), style = Stroke(width = 6f))
                        }
                    }
                }
            }
            error.value?.let {
                Text(it, color = c.danger, style = GcTheme.type.caption)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            ) {
                GcButton(
                    "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u0438",
                    { strokes.clear() },
                    Modifier.weight(1f),
                    GcButtonVariant.Ghost,
                )
                GcButton(
                    if (saving.value) {
                        "\u0417\u0431\u0435\u0440\u0456\u0433\u0430\u0454\u043c\u043e\u2026"
                    } else {
                        "\u041a\u043e\u043f\u0456\u0454\u044e"
                    },
                    {
                        // The saving flag blocks a second upload while one runs. With no finished
                        // strokes there is nothing to save. A stroke still being dragged does not
                        // count.
                        if (!saving.value && strokes.isNotEmpty()) {
                            scope.launch {
                                saveCopy(url, strokes, m, onDone, saving, error, api, canvasSize)
                            }
                        }
                    },
                    Modifier.weight(1f),
                    GcButtonVariant.Secondary,
                )
                GcButton(
                    if (saving.value) "\u2026" else "\u0412 \u043e\u0440\u0438\u0433\u0456\u043d\u0430\u043b",
                    {
                        if (!saving.value && strokes.isNotEmpty()) {
                            scope.launch {
                                saveOriginal(url, strokes, m, onDone, saving, error, api, canvasSize)
                            }
                        }
                    },
                    Modifier.weight(1f),
                    GcButtonVariant.Primary,
                )
            }
        }
    }
}

/** Records each drag as a stroke of pixel positions; the stroke in progress lives in [current]. */
private suspend fun annotateGestures(
    scope: androidx.compose.ui.input.pointer.PointerInputScope,
    current: MutableState<List<Offset>>,
    strokes: MutableList<List<Offset>>,
) {
    // Consuming each change keeps the drag from reaching other handlers. Strokes under two points
    // are dropped on end, matching the canvas rule, and a cancelled drag is discarded.
    scope.detectDragGestures(
        onDragStart = { offset -> current.value = listOf(offset) },
        onDrag = { change, _ ->
            current.value = current.value + change.position
            change.consume()
        },
        onDragEnd = {
            val s = current.value
            if (s.size >= 2) strokes.add(s)
            current.value = emptyList()
        },
        onDragCancel = { current.value = emptyList() },
    )
}

/**
 * Renders the photo with strokes and uploads it as new media. The saving flag stays set until
 * every exit path clears it.
 */
private suspend fun saveCopy(
    url: String?,
    strokes: List<List<Offset>>,
    m: MediaDto,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    api: GcApi,
    canvasSize: MutableState<IntSize>,
) {
    saving.value = true
    // Clears the previous attempt's error before retrying.
    error.value = null
    val loc = renderAnnotatedJpeg(url, strokes, 0.92f, canvasSize.value.width, canvasSize.value.height)
    // A null result means rendering failed. Resetting saving re-enables the buttons.
    if (loc == null) {
        saving.value = false
        error.value = "render failed"
        return
    }
    // onDone runs only on success. On failure the dialog stays open showing the error.
    uploadMedia(api, loc, "image/jpeg", saveAsCopy = true)
        .onSuccess {
            saving.value = false
            onDone()
        }.onFailure {
            saving.value = false
            // Falls back to a fixed text when the exception carries no message.
            error.value = it.message ?: "upload failed"
        }
}

/**
 * Same flow as saveCopy, but the upload replaces the file at the media's relPath.
 */
private suspend fun saveOriginal(
    url: String?,
    strokes: List<List<Offset>>,
    m: MediaDto,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    api: GcApi,
    canvasSize: MutableState<IntSize>,
) {
    saving.value = true
    error.value = null
    val loc = renderAnnotatedJpeg(url, strokes, 0.92f, canvasSize.value.width, canvasSize.value.height)
    if (loc == null) {
        saving.value = false
        error.value = "render failed"
        return
    }
    val rel = m.relPath
    // Without relPath there is no file to replace, so the upload is not attempted.
    if (rel.isNullOrBlank()) {
        saving.value = false
        error.value = "no target"
        return
    }
    uploadMedia(api, loc, "image/jpeg", saveAsCopy = false, replaceRelPath = rel)
        .onSuccess {
            saving.value = false
            onDone()
        }.onFailure {
            saving.value = false
            error.value = it.message ?: "upload failed"
        }
}
