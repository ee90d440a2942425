/*
 * Draws one pill-shaped chip per related signal of a SignalInfo inside a FlowRow scope. Only
 * signals found in SIGNAL_INFO get a tap handler. That handler writes the signal into the shared
 * kindState, so whoever holds that state can switch to it.
 */
package com.drarolix.android.obd

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.drarolix.core.obd.PidKind
import com.drarolix.core.obd.SIGNAL_INFO
import com.drarolix.core.obd.SignalInfo
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcTheme

// Chips for the related signals; known ones switch the sheet to that signal when tapped.
internal class SignalInfoRelatedContent(
    private val info: SignalInfo,
    private val colors: GcColors,
    private val kindState: MutableState<PidKind>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Chips follow the order of info.relatedPids, and an empty list draws nothing.
        for (rk in info.relatedPids) {
            // This one flag picks both the tap handler and the text colour, so only
            // accent-coloured chips respond to taps.
            val known = SIGNAL_INFO.containsKey(rk);
            // The click modifier comes before padding, so taps on the padded area inside the pill
            // count too.
            Box(contentAlignment = Alignment.TopStart, modifier = Modifier
                .clip(GcRadius.pill)
                .background(colors.surfaceInset)
                .border(1.dp, colors.line, GcRadius.pill)
                .then(if (known)
                    Modifier.clickableNoRipple { kindState.value = rk }
                else Modifier)
                .padding(horizontal = 11.dp, vertical = 6.dp)) {
                // Every chip shows its pidLabelU label, whether or not it is known.
                Text(color = if (known) colors.accent else colors.fgMuted, text = pidLabelU(rk), style = GcTheme.type.caption);
            }
        }
    }
}
