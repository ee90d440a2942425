package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.MediaDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch

@Composable
private fun MediaScreen(
    api: GcApi,
    items: List<MediaDto>,
    platform: PlatformServices?,
    onReload: () -> Unit,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf<MediaDto?>(null) }
    var query by remember { mutableStateOf("") }
    var folder by remember { mutableStateOf<String?>(null) }
    var selecting by remember { mutableStateOf(false) }
    val selected = remember { mutableStateListOf<String>() }
    var uploading by remember { mutableStateOf(false) }
    var movingTo by remember { mutableStateOf(false) }
    // Ids of tiles that have already been shown once.
    val seenTiles = remember { mutableStateListOf<String>() }

    open?.let { m ->
        MediaViewer(api, m, platform, onReload) { open = null }
    }

    // The folder list is built from every item, de-duplicated and sorted, so the chips do not
    // depend on the current filter.
    val folders = items.flatMap { it.folders }.distinct().sorted()

    if (movingTo) {
        MoveToFolderDialog(
            folders,
            { target ->
                movingTo = false
                // Each item is updated on its own and failures are swallowed, so one failed
                // request does not stop the rest. The selection is still cleared and the list
                // reloaded afterwards. The target is appended and de-duplicated, so moving an item
                // into a folder it already has leaves its list unchanged.
                scope.launch {
                    items.filter { it.id in selected }.forEach { m ->
                        runCatching { api.setMediaFolders(m.id, (m.folders + target).distinct()) }
                    }
                    selected.clear()
                    selecting = false
                    onReload()
                }
            },
            { movingTo = false },
        )
    }

    GcScreen {
        Column(Modifier.fillMaxSize().padding(horizontal = GcSpace.xl)) {
            Box(Modifier.padding(top = GcSpace.xl, bottom = GcSpace.sm)) {
                LiveHeader("ГАЛЕРЕЯ", "Медіа", "Фото, відео й документи твого авто.")
            }

            // Search field with a placeholder while empty.
            Row(
                Modifier.fillMaxWidth()
                    .clip(GcRadius.md)
                    .background(c.surfaceInset.copy(alpha = 0.6f))
                    .border(1.dp, c.lineStrong, GcRadius.md)
                    .padding(horizontal = GcSpace.md, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GcIcon(GcIconKind.Search, color = c.fgFaint, size = 15.dp)
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn under the text field and disappears as soon as any
                    // character is typed.
                    if (query.isEmpty()) {
                        Text("Пошук по медіа…", color = c.fgFaint, style = GcTheme.type.caption)
                    }
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = GcTheme.type.body.copy(color = c.fg),
                        singleLine = true,
                        cursorBrush = SolidColor(c.accent),
                    )
                }
            }

            // Folder filter: null = all, "★" = favourites, then the folders themselves.
            val filterValues = listOf(null, "★") + folders
            // Labels and values are matched by index, so both lists must keep the same order and
            // length.
            val filterLabels = listOf("Усі", "Обране") + folders
            SlidingChips(
                filterLabels,
                filterValues.indexOf(folder).coerceAtLeast(0),
                GcTheme.type.caption,
                12.dp,
                7.dp,
                true,
                Modifier.fillMaxWidth().padding(vertical = GcSpace.sm),
            ) { folder = filterValues[it] }

            Row(
                Modifier.fillMaxWidth().padding(bottom = GcSpace.sm),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            ) {
                // Uploading needs platform services, so the button is hidden when `platform` is
                // null.
                if (platform != null) {
                    GcButton(
                        if (uploading) "Вантажимо…" else "Завантажити",
                        {
                            // The flag blocks a second picker while an upload runs. The `finally`
                            // block resets it even if picking or an upload throws. An upload error
                            // is not caught here, so it skips the remaining files and the reload.
                            if (!uploading) {
                                scope.launch {
                                    uploading = true
                                    try {
                                        val files = platform.pickMedia()
                                        files.forEach { f -> api.uploadMedia(f.bytes, f.name, f.mime) }
                                        // Nothing is reloaded when the picker returns no files.
                                        if (files.isNotEmpty()) onReload()
                                    } finally {
                                        uploading = false
                                    }
                                }
                            }
                        },
                        Modifier.weight(1f),
                        GcButtonVariant.Primary,
                    ) { GcIcon(GcIconKind.Upload, color = c.fg, size = 14.dp) }
                }
                GcButton(
                    if (selecting) "Готово" else "Вибрати",
                    {
                        // Leaving selection mode drops the whole selection, so a later "Вибрати"
                        // starts empty.
                        selecting = !selecting
                        if (!selecting) selected.clear()
                    },
                    Modifier.weight(1f),
                    GcButtonVariant.Secondary,
                )
            }

            // Bulk actions appear only while selecting with at least one item chosen.
            if (selecting && selected.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = GcSpace.sm),
                    horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                ) {
                    GcButton(
                        "У папку (${selected.size})",
                        { movingTo = true },
                        Modifier.weight(1f),
                        GcButtonVariant.Secondary,
                    )
                    GcButton(
                        "Видалити (${selected.size})",
                        {
                            // Iterates a snapshot copy because `selected` is cleared right after.
                            // Failed deletes are ignored per id, and the reload always runs.
                            scope.launch {
                                selected.toList().forEach { id -> runCatching { api.deleteMedia(id) } }
                                selected.clear()
                                selecting = false
                                onReload()
                            }
                        },
                        Modifier.weight(1f),
                        GcButtonVariant.Ghost,
                    ) { GcIcon(GcIconKind.Trash, color = c.fgFaint, size = 14.dp) }
                }
            }

            // Only a folder change animates. Each side of the transition filters with its own
            // `current` value, so the outgoing grid keeps the old folder's items. "★" matches the
            // favourite flag, not a folder name. A blank query matches everything; otherwise it is
            // a case-insensitive substring match on the name.
            AnimatedContent(
                targetState = folder,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    (fadeIn(GcMotion.fade()) + slideInVertically(GcMotion.offset()) { it / 16 }) togetherWith
                        fadeOut(GcMotion.fade())
                },
                label = "mediaFolder",
            ) { current ->
                val shown = items.filter { m ->
                    (current == null || (if (current == "★") m.favorite else current in m.folders)) &&
                        (query.isBlank() || m.name.contains(query, ignoreCase = true))
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                    verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
                ) {
                    // Keying tiles by id keeps per-tile state and effects attached to the same
                    // item when filtering reorders the list. The effect runs once per id while the
                    // tile stays composed, and the membership check keeps `seenTiles` free of
                    // duplicates.
                    itemsIndexed(shown, key = { _, m -> m.id }) { _, m ->
                        LaunchedEffect(m.id) { if (m.id !in seenTiles) seenTiles.add(m.id) }
                        val isSelected = m.id in selected
                        Box(
                            Modifier.fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(GcRadius.md)
                                .background(c.surfaceInset)
                                .border(1.dp, if (isSelected) c.accent else c.lineStrong, GcRadius.md)
                                .clickable {
                                    if (selecting) {
                                        // `isSelected` is read at composition. The set changes on
                                        // click, and that recomposes the border.
                                        if (isSelected) selected.remove(m.id) else selected.add(m.id)
                                    } else {
                                        open = m
                                    }
                                }
                                .padding(GcSpace.sm),
                            contentAlignment = Alignment.BottomStart,
                        ) {
                            Text(m.name, color = c.fg, style = GcTheme.type.caption)
                        }
                    }
                }
            }
        }
    }
}
