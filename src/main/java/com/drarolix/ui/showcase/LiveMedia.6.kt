package com.drarolix.ui.showcase

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

import com.drarolix.core.model.MediaDto
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.delay

/**
 * Square media tile. Tap → onClick.
 * Images get a shimmer while loading then crossfade in; other kinds show a type icon
 * and the file name. Tiles stagger-appear once and render instantly on re-entry.
 */
@Composable
internal fun MediaTile(
    m: MediaDto,
    index: Int = 0,
    selected: Boolean = false,
    seen: MutableList<String> = mutableStateListOf(),
    onClick: () -> Unit,
) {
    val c = GcTheme.colors
    // A tile is treated as an image only with a non-blank viewUrl. An image kind without one falls
    // back to the icon and file name, which also makes the viewUrl!! below non-null.
    val isImage = m.kind == "image" && !m.viewUrl.isNullOrBlank()
    // Entrance: staggered fade + gentle scale. Tiles stagger only the first time they
    // appear; a tile re-entering the composition shows instantly.
    val already = m.id in seen
    // Keyed on m.id so a recycled slot showing another item starts fresh. An id already in seen
    // starts at 1f, so the entrance animation never runs for it.
    var appeared by remember(m.id) { mutableStateOf(already) }
    LaunchedEffect(m.id) {
        if (already) return@LaunchedEffect
        // The stagger delay is capped at index 8, so later tiles wait at most 320 ms; index 3
        // waits 120 ms.
        delay(minOf(index, 8).toLong() * 40)
        appeared = true
        // seen is shared across tiles, so the check keeps an id from being added twice.
        if (m.id !in seen) seen.add(m.id)
    }
    val enter by animateFloatAsState(
        if (appeared) 1f else 0f, GcMotion.standard(), label = "enter",
    )
    // Non-image tiles start loaded so imgAlpha stays at 1. Only a Success state flips this, so a
    // failed load keeps the shimmer showing and the image invisible.
    var loaded by remember(m.id) { mutableStateOf(!isImage) }
    val imgAlpha by animateFloatAsState(if (loaded) 1f else 0f, GcMotion.fade(), label = "img")
    // Selected (multi-select) tiles get an accent ring.
    val selBorder by animateColorAsState(
        if (selected) c.accent else Color.Transparent, GcMotion.snappy(), label = "selBorder",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .graphicsLayer {
                alpha = enter
                // Scale runs from 0.96 when hidden to 1.0 when fully entered; enter = 0.5 gives
                // 0.98.
                val s = 0.96f + 0.04f * enter
                scaleX = s
                scaleY = s
            }
            .clip(GcRadius.md)
            .background(c.surfaceInset)
            .border(2.dp, selBorder, GcRadius.md)
            .pressable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (isImage) {
            // The shimmer sits under the image until the first successful load, then it is
            // removed.
            if (!loaded) ShimmerBox(Modifier.matchParentSize())
            AsyncImage(
                model = mediaModel(m.viewUrl!!),
                contentDescription = m.filename,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = imgAlpha,
                onState = { state ->
                    if (state is AsyncImagePainter.State.Success) loaded = true
                },
            )
        } else {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                GcIcon(iconForMedia(m.kind), tint = c.accent, size = 26.dp)
                Text(
                    m.filename,
                    style = GcTheme.type.caption,
                    color = c.fgSubtle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
            }
        }
        // Favorite badge
        if (m.favorite) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(5.dp).size(20.dp)
                    .clip(GcRadius.pill).background(c.surfaceRaised),
                contentAlignment = Alignment.Center,
            ) { GcIcon(GcIconKind.Sparkles, tint = c.accent, size = 12.dp) }
        }
        // Selected check (multi-select), top-start — pops in with a bouncy spring.
        val checkScale by animateFloatAsState(
            if (selected) 1f else 0f, GcMotion.bouncy(), label = "check",
        )
        // The check badge leaves the composition once its scale is near zero, so a deselected tile
        // keeps no invisible badge.
        if (checkScale > 0.01f) {
            Box(
                Modifier.align(Alignment.TopStart).padding(5.dp)
                    .graphicsLayer { scaleX = checkScale; scaleY = checkScale; alpha = checkScale }
                    .size(20.dp).clip(GcRadius.pill).background(c.accent),
                contentAlignment = Alignment.Center,
            ) { GcIcon(GcIconKind.CheckCircle, tint = c.fgOnAccent, size = 13.dp) }
        }
    }
}
