package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

// Header row: an optional back button, the eyebrow and title labels,
// and an optional disconnect action.
@Composable
private fun Eyebrow(eyebrow: String, title: String, onBack: (() -> Unit)?, onDisconnect: (() -> Unit)? = null) {
    val c = GcTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            // RoundedCornerShape(50) takes a percentage, so the 34 dp square becomes a full
            // circle. Clipping before background keeps the fill inside that circle.
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(50)).background(c.surfaceRaised).clickableNoRipple(onBack),
                contentAlignment = Alignment.Center,
            ) { Text("‹", color = c.fg, fontSize = 22.sp) }
            // The gap sits inside the branch, so a header without a back button starts flush at
            // the left edge.
            Spacer(Modifier.width(GcSpace.md))
        }
        // weight(1f) gives the labels all leftover width, pushing the disconnect action to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(eyebrow, color = c.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Text(title, color = c.fg, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
        if (onDisconnect != null) {
            Text("Відʼєднати", color = c.fgMuted, fontSize = 12.sp,
                modifier = Modifier.clickableNoRipple(onDisconnect))
        }
    }
}
