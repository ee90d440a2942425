/*
 * Renders an edit sheet for one learned action: it shows the action's CAN id and data, then edits
 * replay settings held in MutableState objects that the caller passes in, so the caller decides
 * how long those values last. The light flag picks which controls appear. When it is set, only the
 * blink period is shown. Otherwise mode and per-press count are shown. Gap and stop-command fields
 * appear in both cases. Save combines the relevant states into a copied action for onSave, while
 * delete and cancel forward straight to the caller's callbacks.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarolix.core.obd.LearnedAction
import com.drarolix.core.obd.ReplayMode
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import java.util.Locale

/**
 * The light flag decides which states matter on save. periodState is used only when it is true,
 * and modeState and countState only when it is false; gapState and offState are always used.
 */
internal class ActionSettingsSheetContent(private val action: LearnedAction, private val colors: GcColors, private val light: Boolean, private val periodState: MutableState<Float>, private val gapState: MutableState<Float>, private val offState: MutableState<String>, private val onDelete: (LearnedAction) -> Unit, private val onDismiss: () -> Unit, private val modeState: MutableState<ReplayMode>, private val countState: MutableState<Int>, private val onSave: (LearnedAction) -> Unit) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text(text = action.name, color = colors.fg, style = GcTheme.type.title)
                Box(modifier = Modifier.clickableNoRipple { onDismiss() }) {
                    GcIcon(GcIconKind.Close, tint = colors.fgMuted, size = 18.dp)
                }
            }
            // Formats the id in base 16, for example 291 becomes "123" and is shown as 0x123.
            // Locale.ROOT keeps the uppercasing independent of the device locale.
            val canIdHex = action.canId.toString(16).uppercase(Locale.ROOT)
            Text(text = "0x" + canIdHex + " · " + action.dataHex, color = colors.fgFaint, style = GcTheme.type.mono)
            if (light) {
                Text(text = "Тап — режим блимання · утримання — статичне світло. Режим для цих кнопок фіксований.", color = colors.fgSubtle, style = GcTheme.type.caption)
                // toInt truncates, so a period of 437.8 is labelled 437 ms, which matches what
                // save stores.
                SectionLabel("ПЕРІОД БЛИМАННЯ · " + periodState.value.toInt() + " мс")
                // Has no steps, so any float from 160 to 1200 can land in periodState.
                Slider(
                    value = periodState.value,
                    onValueChange = { periodState.value = it },
                    valueRange = 160.0f..1200.0f,
                    colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent, inactiveTrackColor = colors.surfaceInset),
                )
            } else {
                SectionLabel("РЕЖИМ")
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    // Each pill is highlighted when modeState equals its mode, and tapping it
                    // writes that mode back. This makes the three pills act as a single-choice
                    // group.
                    listOf(ReplayMode.TAP to "Тап", ReplayMode.HOLD to "Утримання", ReplayMode.DURATION to "Тривалість").forEach { (m, lbl) ->
                        PillToggle(lbl, modeState.value == m, { modeState.value = m })
                    }
                }
                SectionLabel("КАДРІВ ЗА НАТИСК · " + countState.value)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.size(40.dp).clip(GcRadius.md).background(colors.surfaceInset)
                            .clickableNoRipple { countState.value = (countState.value - 10).coerceAtLeast(1) },
                    ) {
                        Text(text = "−", color = colors.fg, style = GcTheme.type.title)
                    }
                    Text(text = countState.value.toString(), modifier = Modifier.weight(1.0f), color = colors.fg, textAlign = TextAlign.Center, style = GcTheme.type.title)
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.size(40.dp).clip(GcRadius.md).background(colors.surfaceInset)
                            .clickableNoRipple { countState.value = (countState.value + 10).coerceAtMost(600) },
                    ) {
                        Text(text = "+", color = colors.fg, style = GcTheme.type.title)
                    }
                }
            }
            // The label shows the truncated gap, matching the toInt used when saving.
            SectionLabel("ШВИДКІСТЬ · " + gapState.value.toInt() + " мс між кадрами")
            Slider(
                value = gapState.value,
                onValueChange = { gapState.value = it },
                valueRange = 20.0f..200.0f,
                colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent, inactiveTrackColor = colors.surfaceInset),
            )
            SectionLabel("СТОП-КОМАНДА (напр. 0000)")
            // Each edit is uppercased as it is typed. Nothing here checks that the text is valid
            // hex, so whatever is typed is saved as offHex.
            GcTextField("Off-hex", offState.value, { offState.value = it.uppercase(Locale.ROOT) }, placeholder = "0000")
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxWidth().clip(GcRadius.md).border(1.dp, colors.danger, GcRadius.md)
                    .clickableNoRipple { onDelete(action) }.padding(vertical = 11.dp),
            ) {
                Text(text = "Скинути кнопку (перезаписати)", color = colors.danger, style = GcTheme.type.label)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), modifier = Modifier.fillMaxWidth()) {
                GcButton("Скасувати", onDismiss, Modifier.weight(1.0f), GcButtonVariant.Ghost)
                GcButton(
                    "Зберегти",
                    {
                        // Light buttons always replay as taps; only the gap and blink period are editable.
                        val replay = if (light) {
                            // The count is taken from the stored replay rather than countState, so
                            // changing the count while in light mode has no effect on the saved
                            // action.
                            action.replay.copy(action.replay.count, gapState.value.toInt(), ReplayMode.TAP, periodState.value.toInt())
                        } else {
                            // Only three positional arguments are given, so the copy keeps every
                            // later property, such as the stored period, at its current value.
                            action.replay.copy(countState.value, gapState.value.toInt(), modeState.value)
                        }
                        // Returns a new action through onSave and does not call onDismiss, so the
                        // caller must close the sheet itself.
                        onSave(action.copy(replay = replay, offHex = offState.value))
                    },
                    Modifier.weight(1.0f),
                    GcButtonVariant.Primary,
                )
            }
        }
    }
}
