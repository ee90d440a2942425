/*
 * Maps each SignalState to a color and a short Ukrainian label, then draws them as a small
 * pill-shaped chip. StateChip takes one color from stateColor and uses it for the tinted
 * background, the dot and the text, with stateLabel supplying the words. isVerdict marks WATCH,
 * WARN and CRITICAL as the states that get a verdict.
 */
package com.drarolix.android.obd

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drarolix.core.obd.SignalState
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcTheme

/** Цвет состояния; для NODATA — приглушённый цвет темы. */
@Composable
fun stateColor(s: SignalState): Color = when (s) {
    // Only NODATA reads GcTheme; the other five states take their colors from StatePalette.
    SignalState.IDEAL    -> StatePalette.ideal
    SignalState.GOOD     -> StatePalette.good
    SignalState.WATCH    -> StatePalette.watch
    SignalState.WARN     -> StatePalette.warn
    SignalState.CRITICAL -> StatePalette.critical
    SignalState.NODATA   -> GcTheme.colors.fgFaint
}

/** Короткая подпись состояния для чипа. */
fun stateLabel(s: SignalState): String = when (s) {
    // The when has no else branch, so adding a SignalState value stops compilation here and in
    // stateColor until it is handled.
    SignalState.IDEAL    -> "ідеал"
    SignalState.GOOD     -> "норма"
    SignalState.WATCH    -> "пильнуй"
    SignalState.WARN     -> "увага"
    SignalState.CRITICAL -> "критично"
    SignalState.NODATA   -> "нема даних"
}

/** Состояния, для которых показывается вердикт: WATCH, WARN и CRITICAL. */
fun SignalState.isVerdict(): Boolean =
    this == SignalState.WATCH || this == SignalState.WARN || this == SignalState.CRITICAL

/** Маленький цветной чип состояния (точка + подпись). */
@Composable
fun StateChip(state: SignalState, modifier: Modifier = Modifier) {
    // One color feeds all three layers: the background at 14% alpha, the solid dot and the text.
    val color = stateColor(state)
    Row(
        modifier = modifier
            .clip(GcRadius.pill)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping comes before background, so the 7dp fill is drawn as a circle.
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Text(stateLabel(state), color = color, style = GcTheme.type.caption)
    }
}
