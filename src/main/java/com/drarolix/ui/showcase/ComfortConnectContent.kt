/*
 * Renders the adapter connection step as one column: a header, then either a connecting indicator
 * or the scan controls, then one error line, an optional last-adapter row and the list of scanned
 * devices. The scanning, scanErr and devices values are Compose State objects read during
 * composition, so any change to them recomposes this content. Scans are started and stopped only
 * through the passed scanner. Tapping a row hands its BleDevice to onConnect. While connecting is
 * non-null, the scan controls and the last-adapter row are hidden.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.drarolix.core.obd.BleDevice
import com.drarolix.core.obd.CanTapScanner
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Comfort connect step: CAN-Tap BLE scan ([CanTapScanner]), connection progress and errors,
 * the last connected adapter and the devices found by the scan.
 */
@Composable
internal fun ComfortConnectContent(
    connecting: String?,
    connectError: String?,
    last: List<String>?,
    c: GcColors,
    scanning: State<Boolean>,
    scanner: CanTapScanner,
    scanErr: State<String?>,
    onConnect: (BleDevice) -> Unit,
    devices: State<List<BleDevice>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.lg)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(44.dp).clip(GcRadius.md).background(c.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                GcIcon(GcIconKind.Comfort, tint = c.accent, size = 22.dp)
            }
            // weight(1f) gives the text column the row width left over after the 44dp badge, so
            // long captions wrap instead of overflowing.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "Підключення адаптера",
                    color = c.fg,
                    style = GcTheme.type.heading,
                )
                Text(
                    "Увімкни живлення модуля CAN-Tap і обери його зі списку.",
                    color = c.fgSubtle,
                    style = GcTheme.type.caption,
                )
            }
        }

        // Прогрес підключення; поки не підключаємось — кнопки скану.
        if (connecting != null) {
            // This replaces the scan row entirely, so no scan can be started from this screen
            // while a connection is in progress.
            Row(
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = c.accent,
                    strokeWidth = 2.dp,
                )
                Text(
                    "Підключаюсь до $connecting…",
                    color = c.fg,
                    style = GcTheme.type.body,
                )
            }
        } else {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the label and the click handler read scanning.value. Taps during a running scan
            // therefore do nothing, and scanner.start() is not called twice.
            GcButton(
                if (scanning.value) "Шукаю пристрої…" else "Сканувати",
                onClick = { if (!scanning.value) scanner.start() },
                modifier = Modifier.weight(1f),
                variant = GcButtonVariant.Primary,
            ) {
                GcIcon(GcIconKind.Comfort, tint = c.fg, size = 18.dp)
            }
            // The spinner and the Stop button exist only while a scan runs. Stop calls
            // scanner.stop directly.
            if (scanning.value) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = c.accent,
                    strokeWidth = 2.dp,
                )
                GcButton("Стоп", onClick = scanner::stop, variant = GcButtonVariant.Ghost)
            }
        }
        }

        // Помилка підключення, інакше помилка скану.
        val shownError = connectError ?: scanErr.value
        // connectError takes precedence. If both errors are set, only the connect error shows, and
        // the scan error appears once connectError becomes null.
        if (shownError != null) {
            Text(shownError, color = c.danger, style = GcTheme.type.caption)
        }

        // ЯВНИЙ останній-підключений адаптер — лише коли НЕ зараз підключаємось і його немає в
        // живому списку нижче. Має мітку "ОСТАННІЙ".
        if (last != null) {
            // Destructuring a List uses component1 and component2, so last must hold at least two
            // elements, id first and name second. A shorter list throws here.
            val (id, name) = last
            // The row is skipped when its id is already among the scanned devices. For example,
            // with last id A and devices [A, B], only the found section shows.
            if (connecting == null && devices.value.none { it.id == id }) {
                SectionLabel("ОСТАННІЙ")
                // The row is built here with bonded = true and goes to the same onConnect as
                // scanned rows.
                DeviceRow(BleDevice(id, name, bonded = true), onConnect)
            }
        }
        // ЖИВІ знайдені пристрої; останній вище не дублюється.
        if (devices.value.isNotEmpty()) {
            SectionLabel("ЗНАЙДЕНО")
            // There is one DeviceRow per device in list order, with no deduplication at this
            // point.
            devices.value.forEach { DeviceRow(it, onConnect) }
        } else if (!scanning.value && connecting == null && scanErr.value == null) {
            // The hint shows only when idle: no scan running, no connection in progress and no
            // scan error. A connectError on its own does not hide it.
            Text(
                "Пристроїв не видно. Перевір, що модуль під живленням (прикурювач/OBD) і Bluetooth увімкнений.",
                color = c.fgSubtle,
                style = GcTheme.type.caption,
            )
        }
    }
}
