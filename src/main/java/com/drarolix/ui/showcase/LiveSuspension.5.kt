package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarolix.core.obd.N51Dtc
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import java.util.Locale

private sealed interface SuspState {
    data object Prompt : SuspState
    data object Running : SuspState
    data object BtFault : SuspState
    /** COM-порт обрано, але не вийшло відкрити (зайнятий/неіснуючий). */
    data object OpenFault : SuspState
    data class Result(val r: SuspensionResult) : SuspState
}

/**
 * A null field means that value has not been received, so its row is hidden.
 */
private data class WState(
    val temp: Float? = null,
    val battery: Float? = null,
    val throttle: Float? = null,
    val ngb: Float? = null,
)

@Composable
private fun WList(w: WState) {
    /**
     * Only readings that have arrived are listed, always in the order temp, battery, throttle,
     * ngb.
     */
    val items = buildList {
        w.temp?.let { add("Темп. охол." to it) }
        w.battery?.let { add("Батарея" to it) }
        w.throttle?.let { add("Дросельна" to it) }
        w.ngb?.let { add("NGB сигнал" to it) }
    }
    /**
     * With no readings yet, a waiting placeholder replaces the list.
     */
    if (items.isEmpty()) {
        Text("Очікування…", color = GcTheme.colors.fgSubtle, fontSize = 11.sp)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        items.forEach { (name, value) ->
            Row(verticalAlignment = Alignment.Bottom) {
                // weight(1f) takes the spare width, pushing the value to the right edge.
                Text(name, color = GcTheme.colors.fgSubtle, fontSize = 10.sp,
                    modifier = Modifier.weight(1f))
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale; two
                // decimals, so 12.345 shows as "12.35 В". Every reading gets the same "В" suffix.
                Text(
                    String.format(Locale.ROOT, "%.2f В", value),
                    color = GcTheme.colors.fgMuted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

@Composable
private fun FaultList(faults: List<N51Dtc.Fault>) {
    val c = GcTheme.colors
    // An empty fault list shows a success-coloured message instead of cards.
    if (faults.isEmpty()) {
        Text("\u041f\u043e\u043c\u0438\u043b\u043e\u043a \u043d\u0435\u043c\u0430", color = c.success, fontSize = 12.sp)
        return
    }
    // A descending sort on the Boolean puts true (present) before false, and the stable sort keeps
    // the incoming order within each group.
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // Активні зверху.
        faults.sortedByDescending { it.present }.forEach { f ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GcRadius.lg)
                    .background(if (f.present) c.dangerSoft else c.surfaceInset)
                    .border(1.dp, if (f.present) c.danger else c.line, GcRadius.lg)
                    .padding(GcSpace.md),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(f.code, color = c.fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(GcSpace.sm))
                    Text(
                        if (f.present) "зараз" else "в історії",
                        color = if (f.present) c.danger else c.fgSubtle,
                        fontSize = 11.sp,
                    )
                }
                Text(f.text, color = c.fgMuted, fontSize = 12.sp)
            }
        }
    }
}
