/*
 * Draws a connect panel as a composable lambda: an icon, a status line that switches between
 * searching and connecting text, a spinner, error lines and one button per found device. The plain
 * connecting and connectError values are fixed when the object is built, while scanning, scanError
 * and devices are State objects read inside invoke, so changes to them recompose the panel.
 * Tapping a device button hands that device to onConnect.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarolix.core.obd.BleDevice
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace

private class SuspensionConnectContent(
    private val colors: GcColors,
    private val connecting: Boolean,
    private val connectError: String?,
    private val scanning: State<Boolean>,
    private val scanError: State<String?>,
    private val devices: State<List<BleDevice>>,
    private val onConnect: (BleDevice) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(GcSpace.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GcIcon(GcIconKind.Comfort, tint = colors.accent, size = 34.dp)
            // Only connecting picks the headline; the scanning state does not change it.
            Text(
                text = if (connecting) "Підключаюсь до DraroLix Diag…" else "Шукаю DraroLix Diag…",
                color = colors.fg,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // The spinner shows while either flag is set; for example, scanning false with
            // connecting true still shows it.
            if (scanning.value || connecting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = colors.accent,
                )
            }
            // Connect errors use the danger colour, and scan errors below use the warning colour
            // at a smaller size; both can show at once.
            if (connectError != null) {
                Text(
                    text = connectError,
                    color = colors.danger,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            scanError.value?.let {
                Text(
                    text = it,
                    color = colors.warning,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            if (devices.value.isNotEmpty()) {
                // Each device gets a full-width secondary button, and a blank name falls back to a
                // generic label.
                devices.value.forEach { d ->
                    GcButton(
                        text = d.name.ifBlank { "Пристрій" },
                        onClick = { onConnect(d) },
                        modifier = Modifier.fillMaxWidth(),
                        variant = GcButtonVariant.Secondary,
                    )
                }
            }
        }
    }
}
