/*
 * Renders a centered notice saying B2B is unavailable: a round badge with a share icon above a
 * heading and a caption. The class keeps the GcColors palette it was built with and is called like
 * a function from composition, so colors come from that palette while text styles come from
 * GcTheme.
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

import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

internal class B2bHeaderContent(private val colors: GcColors) {

    /**
     * Because this is the invoke operator, a caller can write content() inside its own composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = GcSpace.md),
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(colors.surfaceInset),
                contentAlignment = Alignment.Center,
            ) {
                GcIcon(GcIconKind.Share, tint = colors.fgSubtle, size = 24.dp)
            }
            Text(
                text = "B2B недоступний",
                color = colors.fg,
                textAlign = TextAlign.Center,
                style = GcTheme.type.heading,
            )
            // The caption uses the subtler color and the caption style, so it reads as secondary
            // to the heading.
            Text(
                text = "Партнерський режим вмикається корпоративною ліцензією.",
                color = colors.fgSubtle,
                textAlign = TextAlign.Center,
                style = GcTheme.type.caption,
            )
        }
    }
}
