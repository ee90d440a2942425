/*
 * Renders a dialog for recording one refuelling. The user picks a grade and, when regional prices
 * are supplied, a region, and each pick rewrites the per-litre price from priceFor. priceFor falls
 * back from the matched region map to the national map to the grade's built-in fallback. The
 * litres and price text are parsed on every recomposition into a total, which is animated on
 * screen and sent to GcApi.addFuel once the form passes validation. A saving flag blocks repeated
 * submits while the request runs; success calls onSaved, and failure keeps the dialog open with an
 * error message.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.launch

/**
 * Chip order follows this list, so gradeIdx indexes it directly, and index 0 is the grade whose
 * price seeds the form.
 */
private val GRADES = listOf(
    Grade("95", "gasoline", "95", 58.50),
    Grade("95+", "gasoline", "95+", 64.0),
    Grade("92", "gasoline", "92", 56.50),
    Grade("ДП", "diesel", "dp", 57.0),
    Grade("ГАЗ", "lpg", "lpg", 34.50),
)

/**
 * A null slug stands for the national price. priceFor matches the other slugs against the keys of
 * the regional map, not against these display labels.
 */
private val REGIONS: List<Pair<String?, String>> = listOf(
    null to "Україна", "kyiv" to "Київ", "lviv" to "Львів",
    "odesa" to "Одеса", "dnipro" to "Дніпро", "kharkiv" to "Харків",
)

/**
 * Add-fuel sheet: grade and region chips, auto-filled price, liters and price
 * with a live total, odometer, station and save, shown inside a dialog.
 */
@Composable
fun AddFuelSheet(
    api: GcApi,
    vehicleId: String,
    prices: Map<String, Double>,          // national prices: grade key → UAH
    regional: Map<String, Map<String, Double>> = emptyMap(), // region label → {key:price}
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // Both indexes start at 0, so the form opens on the first grade with the national price.
    var gradeIdx by remember { mutableStateOf(0) }
    var regionIdx by remember { mutableStateOf(0) }
    var liters by remember { mutableStateOf("") }
    // Set once at first composition. After that it changes only when a chip is picked or the user
    // types, and a chip pick overwrites any typed price.
    var price by remember { mutableStateOf(fmtDec(priceFor(prices, regionIdx, regional, GRADES[0]))) }
    var odometer by remember { mutableStateOf("") }
    var station by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Accepts a comma as the decimal separator, so "40,5" gives 40.5. Blank or unparsable text
    // counts as 0.
    val litersV = liters.replace(',', '.').toDoubleOrNull() ?: 0.0
    val priceV = price.replace(',', '.').toDoubleOrNull() ?: 0.0
    // For example, 40.5 L at 58.50 gives 2369.25. It is recomputed on every recomposition, so it
    // follows each keystroke.
    val total = litersV * priceV

    // One shared expressive entrance for the whole dialog.
    val enter = remember { Animatable(0f) }
    // Keyed on Unit, so the entrance animation runs only once, when the sheet first appears.
    LaunchedEffect(Unit) { enter.animateTo(1f, GcMotion.gentle()) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = enter.value
                    // The scale grows from 0.92 to 1.0 while enter goes from 0 to 1, together with
                    // the alpha.
                    val s = 0.92f + 0.08f * enter.value
                    scaleX = s; scaleY = s
                }
                .clip(GcRadius.lg)
                .background(c.surface)
                .border(1.dp, c.line, GcRadius.lg)
                .padding(GcSpace.xl),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Нова заправка", style = GcTheme.type.title, color = c.fg)
                Box(Modifier.pressable(onDismiss, min = 0.93f)) {
                    GcIcon(GcIconKind.Close, tint = c.fgMuted, size = 20.dp)
                }
            }

            // Grade chips — sliding segmented selection.
            SlidingChips(GRADES.map { it.label }, gradeIdx, GcTheme.type.body, 14.dp, 8.dp, scrollable = false) {
                gradeIdx = it
                // Reads the current regionIdx, so the new grade keeps the selected region.
                price = fmtDec(priceFor(prices, regionIdx, regional, GRADES[it]))
            }

            // Region chips — horizontally scrollable.
            if (regional.isNotEmpty()) {
                // Hidden when no regional data is passed. regionIdx then stays 0, which is the
                // national entry.
                SlidingChips(REGIONS.map { it.second }, regionIdx, GcTheme.type.caption, 12.dp, 7.dp, scrollable = true, modifier = Modifier.fillMaxWidth()) {
                    regionIdx = it
                    // Uses the newly set regionIdx with the current grade, and a typed price is
                    // discarded here as well.
                    price = fmtDec(priceFor(prices, regionIdx, regional, GRADES[gradeIdx]))
                }
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.md), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    GcTextField("Літри", liters, { liters = it },
                        placeholder = "0",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                }
                Box(Modifier.weight(1f)) {
                    GcTextField("Ціна/л, ₴", price, { price = it },
                        placeholder = "0",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                }
            }

            // Animated total — counts smoothly as the entries change.
            val shownTotal by animateFloatAsState(total.toFloat(), GcMotion.gentle(), label = "total")
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(GcRadius.md)
                    .background(c.surfaceInset)
                    .padding(horizontal = GcSpace.md, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Разом", style = GcTheme.type.body, color = c.fgMuted)
                // Shows the animated value, so it briefly lags behind total. The save uses total,
                // not this value.
                Text("${fmtMoney(shownTotal.toDouble())} ₴", style = GcTheme.type.heading, color = c.accent)
            }

            // Odometer text that is not a whole number becomes null at save time instead of
            // raising an error.
            GcTextField("Пробіг, км", odometer, { odometer = it },
                placeholder = "напр. 278000",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            GcTextField("АЗС (необов'язково)", station, { station = it }, placeholder = "WOG, OKKO…")

            // Shows only the latest validation or save error. It clears when a new save starts.
            error?.let { Text(it, style = GcTheme.type.caption, color = c.danger) }

            GcButton(
                if (saving) "Зберігаємо…" else "Зберегти заправку",
                {
                    // Ignores taps while a request is in flight, so one tap cannot create
                    // duplicate records.
                    if (!saving) {
                        // Checks the parsed values, so text that fails to parse is rejected as
                        // zero.
                        if (litersV <= 0 || priceV <= 0) {
                            error = "Вкажи літри й ціну."
                        } else {
                            saving = true; error = null
                            scope.launch {
                                val ok = runCatching {
                                    // Sends the computed total as price, alongside the litre
                                    // amount. The station is trimmed and sent as null when blank.
                                    api.addFuel(
                                        vehicleId = vehicleId,
                                        fuelType = GRADES[gradeIdx].fuelType,
                                        unit = "l", amount = litersV,
                                        price = total, odometerKm = odometer.toLongOrNull(),
                                        station = station.trim().takeIf { it.isNotBlank() },
                                        currency = "UAH",
                                    )
                                }.isSuccess
                                saving = false
                                // Any thrown failure counts as not saved. The dialog stays open
                                // with the inputs intact so the user can retry.
                                if (ok) onSaved() else error = "Не вдалося зберегти. Спробуй ще."
                            }
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                GcButtonVariant.Primary,
            )
        }
    }
}

// Price of the selected region when it is listed, else the national price, else the grade's fallback.
private fun priceFor(
    prices: Map<String, Double>, regionIdx: Int, regional: Map<String, Map<String, Double>>, g: Grade,
): Double {
    // Throws if regionIdx lies outside REGIONS. The chip callbacks supply indexes taken from that
    // list.
    val region = REGIONS[regionIdx].first
    val src = if (region != null) {
        // Takes the first regional entry whose lowercased key contains the slug; for example, a
        // key "Kyiv" matches "kyiv". With no match it uses the national map.
        regional.entries.firstOrNull { it.key.lowercase().contains(region) }?.value ?: prices
    } else prices
    // Tries the grade key, then the lowercased label, in the chosen map. It then tries the grade
    // key in the national map, and finally the fixed fallback, so some price is always returned.
    return src[g.key] ?: src[g.label.lowercase()] ?: prices[g.key] ?: g.fallback
}

private fun fmtDec(v: Double): String {
    // Rounded to the nearest cent, so 64.1 (6409.999… after × 100) stays "64.10" and 56.499 shows
    // as "56.50". Input is assumed non-negative.
    val cents = Math.round(v * 100)
    // For example, 58.5 becomes 5850 cents, giving whole 58 and frac 50, so "58.50". 57.0 becomes
    // 5700 cents, giving "57".
    val whole = cents / 100
    val frac = (cents % 100).toInt()
    // padStart keeps single-digit cents at two digits: 12.05 gives frac 5, which prints as
    // "12.05".
    return if (frac == 0) "$whole" else "$whole.${frac.toString().padStart(2, '0')}"
}
