/*
 * Renders a settings header: a circular gradient avatar showing the uppercased first letter of the
 * name, the name with an optional email below it, and a round pencil button at the far end. The
 * class implements a composable function type, so callers invoke an instance directly. A press on
 * the button only sets the shared editName state to true, and the state's owner reacts to that
 * change.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * The caller owns editName. This row only writes true into it and never reads or resets it.
 */
internal class SettingsHeaderRow(
    private val c: GcColors,
    private val name: String,
    private val email: String?,
    private val editName: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // SpaceBetween keeps the avatar and text group at the start and the edit button at the
        // end, whatever the name's length.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
            ) {
                Box(
                    Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(listOf(c.accentHover, c.accent)),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // take(1) gives an empty string for an empty name, so the avatar then shows no
                    // letter instead of throwing. For example, "ada" shows "A".
                    Text(
                        name.take(1).uppercase(),
                        color = c.fgOnAccent,
                        style = GcTheme.type.title,
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(name, color = c.fg, style = GcTheme.type.heading)
                    // When email is null, the column holds only the name and stays centered
                    // vertically beside the avatar.
                    if (email != null) {
                        Text(
                            email,
                            color = c.fgSubtle,
                            style = GcTheme.type.caption,
                        )
                    }
                }
            }
            // Each press sets editName to true again, so repeated presses write the same value.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(c.surfaceInset)
                    .pressable({ editName.value = true }),
                contentAlignment = Alignment.Center,
            ) {
                GcIcon(GcIconKind.Pencil, tint = c.fgMuted, size = 15.dp)
            }
        }
    }
}
