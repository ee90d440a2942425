/*
 * Draws the placeholder shown when there are no voice notes: a centered column with a circular
 * badge holding the voice icon, a heading and a caption. Colors come from the GcColors passed to
 * the constructor, while text styles are read from GcTheme when invoke runs. This lets a caller
 * change the palette without changing the typography.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

class LiveVoiceEmptyState(private val colors: GcColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With fillMaxWidth and horizontal centering, the badge and both texts stay centered
        // across the whole width. spacedBy places GcSpace.sm between each pair of the three
        // children.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = GcSpace.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        ) {
            // A 52.dp circle around a 24.dp icon leaves (52 - 24) / 2 = 14.dp of inset color on
            // each side.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(colors.surfaceInset),
                contentAlignment = Alignment.Center,
            ) {
                GcIcon(
                    kind = GcIconKind.Voice,
                    tint = colors.accent,
                    size = 24.dp,
                )
            }
            Text(
                text = "Ще жодної нотатки",
                color = colors.fg,
                textAlign = TextAlign.Center,
                style = GcTheme.type.heading,
            )
            // The caption uses fgSubtle and the caption style, so it reads as secondary to the
            // heading above it.
            Text(
                text = "Натисни мікрофон і наговори першу — я перетворю це на текст.",
                color = colors.fgSubtle,
                textAlign = TextAlign.Center,
                style = GcTheme.type.caption,
            )
        }
    }
}
