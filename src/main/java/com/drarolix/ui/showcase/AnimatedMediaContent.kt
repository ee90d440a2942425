/*
 * Builds the media screen body for one animated content target. It passes the items, the current
 * query and the target to visibleFor, then shows either an empty-state message or a three-column
 * grid of tiles. All mutable state is passed in as snapshot lists and mutable states, so the
 * selection, the set of already-revealed tiles and the opened item are shared with the caller and
 * outlive recomposition of this content. Each tile fades in the first time it appears. A long
 * press toggles selection, and a tap either toggles selection or opens the item, depending on the
 * selecting flag.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.drarolix.core.model.MediaDto
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.delay

/**
 * Holds no state of its own: every constructor parameter except mediaItems and colors is
 * caller-owned snapshot state that the grid both reads and writes.
 */
internal class AnimatedMediaContent(
    private val mediaItems: List<MediaDto>,
    private val query: MutableState<String>,
    private val colors: GcColors,
    private val selected: SnapshotStateList<String>,
    private val seenTiles: SnapshotStateList<String>,
    private val selecting: MutableState<Boolean>,
    private val open: MutableState<MediaDto?>
) {
    /**
     * Runs as the content lambda of an AnimatedContent, once for each target value, so outgoing
     * and incoming targets can each compute their own list while the transition runs.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(target: String?) {
                // Reading query.value during composition subscribes this content to query changes,
                // so typing refilters without any extra wiring.
                val shown = visibleFor(mediaItems, query.value, target)
                // An empty result comes from one of two cases: there are no media at all, or
                // nothing matched. The texts below tell them apart by checking mediaItems, not
                // shown.
                if (shown.isEmpty()) {
                    // Empty state.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                Modifier
                                    .size(64.dp)
                                    .clip(GcRadius.pill)
                                    .background(colors.surfaceInset),
                                contentAlignment = Alignment.Center
                            ) { GcIcon(GcIconKind.Media, tint = colors.accent, size = 28.dp) }
                            Text(
                                if (mediaItems.isEmpty()) "Медіа поки немає" else "Нічого не знайдено",
                                color = colors.fg, textAlign = TextAlign.Center,
                                style = GcTheme.type.heading
                            )
                            Text(
                                if (mediaItems.isEmpty()) "Завантаж перше фото — воно з'явиться тут."
                                else "Спробуй інший запит або фільтр.",
                                color = colors.fgSubtle, textAlign = TextAlign.Center,
                                style = GcTheme.type.caption
                            )
                        }
                    }
                } else {
                    // Fixed three-column grid.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 120.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Tiles are addressed by position with no stable key. The index is used
                        // only for the reveal stagger.
                        items(shown.size) { index ->
                            val m = shown[index]
                            // This is a snapshot read of the selected list, so the tile recomposes
                            // when selection changes. The click handlers below use this captured
                            // value as the state before the toggle.
                            val isSelected = m.id in selected
                            // Staggered fade-in the first time a tile is shown.
                            val firstReveal = m.id !in seenTiles
                            // Keyed on the id, so a different item landing in this slot gets a
                            // fresh Animatable. Tiles already marked as seen start fully opaque,
                            // so scrolling back to them never replays the fade.
                            val reveal = remember(m.id) { Animatable(if (firstReveal) 0f else 1f) }
                            // The effect restarts only when the id changes. If the tile leaves
                            // composition during the delay, the coroutine is cancelled before the
                            // id is recorded, and the tile fades in again the next time it is
                            // shown.
                            LaunchedEffect(m.id) {
                                if (firstReveal) {
                                    // The stagger is 28 ms per index, capped at index 8. For
                                    // example, index 3 waits 84 ms, and index 8 and every later
                                    // index wait 224 ms, so tiles deep in a long list are not held
                                    // back.
                                    delay((index.coerceAtMost(8) * 28).toLong())
                                    // The id is recorded before the animation starts. A tile
                                    // disposed partway through the fade therefore comes back at
                                    // full opacity.
                                    seenTiles.add(m.id)
                                    reveal.animateTo(1f, animationSpec = tween(GcMotion.DUR_STD, easing = GcMotion.SmoothOut))
                                }
                            }
                            // The tile is square at the column width, and the border grows thicker
                            // and switches to the accent colour while the tile is selected.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .alpha(reveal.value)
                                    .border(
                                        width = if (isSelected) 2.dp else 1.dp,
                                        color = if (isSelected) colors.accent else colors.hairline,
                                        shape = GcRadius.lg
                                    )
                            ) {
                                // Long press toggles this tile and sets selecting to whether
                                // anything remains selected, so it both enters and leaves
                                // selection mode.
                                MediaTile(
                                    m = m,
                                    modifier = Modifier.fillMaxSize(),
                                    onClick = {
                                        if (selecting.value) {
                                            // In selection mode a tap toggles this tile. Removing
                                            // the last selected id also turns selection mode off,
                                            // matching the long-press rule.
                                            if (isSelected) selected.remove(m.id) else selected.add(m.id)
                                            // Outside selection mode, the else branch clears any
                                            // leftover selection before it opens the tapped item.
                                            if (selected.isEmpty()) selecting.value = false
                                        } else selected.removeAll { true }.also { open.value = m }
                                    },
                                    onLongClick = {
                                        if (isSelected) selected.remove(m.id) else selected.add(m.id)
                                        selecting.value = selected.isNotEmpty()
                                    },
                                    modifierSlot = { sel ->
                                        // Selection indicator in the
                                        // bottom-trailing corner.
                                        Box(
                                            Modifier.fillMaxSize().padding(6.dp),
                                            contentAlignment = Alignment.BottomEnd
                                        ) {
                                            AnimatedSelectIndicator(selected = sel)
                                        }
                                        // Accent badge for ready items.
                                        if (m.status == "ready") {
                                            // The badge appears only when status equals the exact
                                            // string "ready". Any other value, including a
                                            // different letter case, shows no badge.
                                            Box(
                                                Modifier.fillMaxSize().padding(5.dp),
                                                contentAlignment = Alignment.TopEnd
                                            ) {
                                                Box(
                                                    Modifier
                                                        .size(20.dp)
                                                        .clip(GcRadius.pill)
                                                        .background(colors.accent),
                                                    contentAlignment = Alignment.Center
                                                ) { GcIcon(GcIconKind.Sparkles, tint = colors.accentFg, size = 11.dp) }
                                            }
                                        }
                                    }
                                )
                                // Placeholder wash that fades out as the tile
                                // is revealed.
                                if (reveal.value < 1f) {
                                    // The wash is drawn after MediaTile, so it covers the tile,
                                    // and its alpha is the inverse of the reveal: at reveal 0.3 it
                                    // sits at 0.7. It leaves composition once reveal reaches 1.
                                    Box(
                                        Modifier
                                            .fillMaxSize()
                                            .alpha(1f - reveal.value)
                                            .clip(GcRadius.lg)
                                            .background(colors.surfaceInset)
                                    )
                                }
                            }
                        }
                    }
                }
    }
}
