/*
 * Draws the suspension header from the engine's observed State, so reading state.value during
 * composition redraws the row whenever that State changes. When a height reading is present it
 * shows the three measured values; otherwise it shows a signed relative level. The refresh action
 * launches refreshSuspensionHeight in the supplied scope, outside composition.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarolix.core.obd.AirSuspensionEngine
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Header row: vehicle icon, current height readout and a refresh action while a session is active. */
internal class SuspensionUiContent(
    private val c: GcColors,
    private val scope: CoroutineScope,
    private val engine: AirSuspensionEngine,
    private val state: State<AirSuspensionEngine.State>,
) {
    /**
     * As an operator invoke, an instance is drawn by calling it like a function inside the
     * caller's composition.
     */
    @Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.height(64.dp).width(64.dp).clip(GcRadius.lg).background(c.accentSoft),
                contentAlignment = Alignment.Center,
            ) { GcIcon(GcIconKind.Car, tint = c.accent, size = 34.dp) }
            Spacer(Modifier.width(GcSpace.md))
            // weight(1f) gives this column all the width left over, which pushes the refresh label
            // to the row's end.
            Column(Modifier.weight(1f)) {
                // The caption uses the same null check on height as heightStr below, so the
                // caption always matches the values shown.
                Text(
                    if (state.value.height != null) "Висота · VL · VR · Зад, мм" else "Стійка · оцінка",
                    color = c.fgMuted,
                    fontSize = 12.sp,
                )
                // For example, fl=120, fr=118 and rear=125 give "120 · 118 · 125". Without a
                // height, level 2 gives "+2 відн." and -1 gives "-1 відн.". Zero gets no plus sign
                // and shows "0 відн.".
                val heightStr = state.value.height?.let { h ->
                    "${h.fl} · ${h.fr} · ${h.rear}"
                } ?: "${if (state.value.level > 0) "+" else ""}${state.value.level} відн."
                Text(
                    heightStr,
                    color = c.fg,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (state.value.session) {
                // Each tap starts a separate coroutine in scope, and that coroutine is bound to
                // the scope rather than to this composition.
                Text(
                    "Оновити",
                    modifier = Modifier.clickableNoRipple { scope.launch { refreshSuspensionHeight(engine) } },
                    color = c.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

    }
}
