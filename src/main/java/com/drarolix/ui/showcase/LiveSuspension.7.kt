package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

// A hold-to-press pad that fills with the accent colour while held
// and reports the hold state through a callback.
@Composable
private fun HoldPad(label: String, icon: GcIconKind, enabled: Boolean, onHold: (Boolean) -> Unit) {
    val c = GcTheme.colors
    val haptic = LocalHapticFeedback.current
    // This local press state only drives the colours. The caller learns of holds solely through
    // onHold.
    var held by remember { mutableStateOf(false) }
    // When disabled, no pointer handler is attached, so the pad ignores touches altogether.
    Box(modifier = Modifier.fillMaxWidth().height(72.dp)
        .clip(GcRadius.lg)
        .background(if (held) c.accent else c.surfaceRaised)
        .border(1.dp, if (held) c.accent else c.lineStrong, GcRadius.lg)
        .then(if (enabled) Modifier.pointerInput(Unit) {
            // Each press reports true, then false once the finger lifts or the gesture is
            // cancelled, since tryAwaitRelease's result is ignored. A strong tick marks both
            // edges.
            detectTapGestures(onPress = {
                GcHaptics.tickStrong(haptic); onHold(true); held = true
                tryAwaitRelease(); held = false; onHold(false); GcHaptics.tickStrong(haptic)
            })
        } else Modifier),
        contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            // Held colouring takes precedence over enabled, and a disabled pad is drawn faint.
            GcIcon(icon, tint = if (held) c.fgOnAccent else if (enabled) c.fg else c.fgFaint, size = 26.dp)
            Text(label, color = if (held) c.fgOnAccent else if (enabled) c.fg else c.fgFaint,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
