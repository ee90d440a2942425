/*
 * Renders a centered failure screen for the garage, with a round danger-tinted shield badge, a
 * heading, the error's message and a retry button. It reads the message from stage, so it serves
 * only the GarageStage.Error case. Retrying changes no data by itself: it only increments reload,
 * the same counter that selectVehicleAndReload increments after switching vehicles.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

@Composable
internal fun LiveGarageContent(
    colors: GcColors,
    stage: GarageStage,
    reload: MutableState<Int>,
) {
    Column(
        Modifier.fillMaxSize().padding(GcSpace.xxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 64 dp box clipped to a circle gives the soft danger-colored disc, and the 28 dp icon
        // sits centered in it.
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(colors.dangerSoft),
            contentAlignment = Alignment.Center,
        ) { GcIcon(GcIconKind.ShieldAlert, tint = colors.danger, size = 28.dp) }
        Spacer(Modifier.height(GcSpace.lg))
        Text("Гараж не завантажився", color = colors.fg, style = GcTheme.type.heading)
        Spacer(Modifier.height(GcSpace.xs))
        // The cast throws ClassCastException for any other stage, so callers must pass an Error. A
        // null message shows as an empty caption, so the layout keeps its spacing.
        Text(
            (stage as GarageStage.Error).message ?: "",
            color = colors.fgSubtle,
            textAlign = TextAlign.Center,
            style = GcTheme.type.caption,
        )
        Spacer(Modifier.height(GcSpace.lg))
        GcButton(
            text = "Спробувати ще",
            onClick = { reload.value += 1 },
            variant = GcButtonVariant.Secondary,
        ) {
            GcIcon(GcIconKind.Refresh, tint = colors.fg, size = 16.dp)
        }
    }
}
