/*
 * Renders a price trend block: a header row with a fixed caption and, when present, the current
 * value, above a full-width sparkline of the trend points. The current value animates each time
 * its string changes.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drarolix.ui.components.GcSparkline
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

@Composable
internal fun FuelTrendContent(
    trendNow: String?,
    trend: List<Float>,
    colors: GcColors
) {
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("ЦІНА А-95 ПО КРАЇНІ", style = GcTheme.type.caption, color = colors.fgSubtle)
            // A null trendNow leaves only the caption, which SpaceBetween places at the row's
            // start.
            if (trendNow != null) {
                // Keyed on the string itself, so the transition runs only when the text differs:
                // the new value fades in while sliding up from half its height as the old one
                // fades out.
                AnimatedContent(
                    targetState = trendNow,
                    transitionSpec = { (fadeIn(GcMotion.fade()) + slideInVertically(GcMotion.offset()) { it / 2 }) togetherWith fadeOut(GcMotion.fade()) },
                    label = "trendNow"
                ) { v -> Text(v, style = GcTheme.type.mono, color = colors.accent) }
            }
        }
        // Drawn even when trend is empty; the list is passed through unchanged.
        GcSparkline(data = trend, modifier = Modifier.fillMaxWidth())
    }
}
