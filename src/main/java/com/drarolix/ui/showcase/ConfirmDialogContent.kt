/*
 * Lays out a confirmation prompt: a title and a muted body stacked above a row of two equal-width
 * buttons, cancel first and confirm second. Colours come from the passed GcColors, while spacing
 * and text styles come from GcSpace and GcTheme. The caller decides what each callback does.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

@Composable
fun ConfirmDialogContent(
    colors: GcColors,
    title: String,
    body: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(GcSpace.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = colors.fg, style = GcTheme.type.title)
        Text(body, color = colors.fgMuted, style = GcTheme.type.body)
        // fillMaxWidth gives the weight(1f) buttons the whole width to split evenly, with
        // GcSpace.sm between them.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The Ghost variant marks cancel as the lower-emphasis choice next to the Primary
            // confirm button.
            GcButton(
                "Скасувати",
                onClick = onCancel,
                variant = GcButtonVariant.Ghost,
                modifier = Modifier.weight(1f),
            )
            GcButton(
                "Увімкнути",
                onClick = onConfirm,
                variant = GcButtonVariant.Primary,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
