/*
 * Builds the fuel screen. FuelScreen loads the active car's refuels, plus optional prices, network
 * accounts, currency rates and receipts, into one FuelLoaded snapshot. The load is keyed by a
 * counter that every save, delete or account link bumps to reload. The pure helpers fuelData and
 * monthCompare turn the refuel list into display strings and a month-by-month comparison.
 * FuelScreenContent draws them, with chips to filter by fuel type. The add and edit sheets close
 * through onSaved, which also triggers the same reload.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.drarolix.core.model.CurrencyRatesDto
import com.drarolix.core.model.FuelAccountDto
import com.drarolix.core.model.FuelPriceDayDto
import com.drarolix.core.model.ReceiptDto
import com.drarolix.core.model.TransactionDto
import com.drarolix.core.model.Vehicle
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.launch

/**
 * Nominative month names at indexes 0 to 11; monthCompare maps a month number from 1 to 12 onto
 * them.
 */
private val MONTHS_NOM = listOf(
    "Січень", "Лютий", "Березень", "Квітень", "Травень", "Червень",
    "Липень", "Серпень", "Вересень", "Жовтень", "Листопад", "Грудень",
)

/** Labels of the fuel and energy types refuels are recorded under; other codes show as they are. */
private fun fuelTypeLabel(code: String): String = when (code) {
    "gasoline" -> "Бензин"
    "diesel" -> "Дизель"
    "lpg" -> "Газ"
    "electric" -> "Електро"
    else -> code
}

/**
 * Energy refuels count in kilowatt-hours and all others in litres, for both the quantity and the
 * price unit.
 */
private fun unitLabel(t: TransactionDto) = if (t.isEnergy) "кВт·год" else "л"

/** Totals, quantity, average price and rows (in the given order) of the refuels [txs]. */
internal fun fuelData(txs: List<TransactionDto>): FuelData {
    // The currency and unit of the totals come from the first refuel only. An empty list gives UAH
    // and litres.
    val cur = curSymbol(txs.firstOrNull()?.currency ?: "UAH")
    val unit = txs.firstOrNull()?.let(::unitLabel) ?: "л"
    // Plain sums: an empty list gives zero for both, so the totals read zero and avgPrice falls
    // back to the dash.
    val spent = txs.sumOf { it.total }
    val qty = txs.sumOf { it.qty }
    // Example: totals of 1200 and 800 over 30 and 20 litres give spent 2000, qty 50, and an
    // average of 40 per litre before fmt2 formats it. Each row's place falls back from station to
    // network to the fuel type's label.
    return FuelData(
        totalSpent = "${fmtMoney(spent)} $cur",
        totalQty = "${fmt2(qty)} $unit",
        // Without any quantity there is no average to show.
        avgPrice = if (qty > 0) "${fmt2(spent / qty)} $cur/$unit" else "—",
        count = txs.size,
        rows = txs.map { t ->
            FuelRow(
                place = t.stationName ?: t.networkName ?: fuelTypeLabel(t.fuelType ?: ""),
                date = formatIsoDate(t.occurredAt),
                qty = "${fmt2(t.qty)} ${unitLabel(t)}",
                total = "${fmtMoney(t.total)} ${curSymbol(t.currency)}",
                price = "${fmt2(t.price)} ${curSymbol(t.currency)}/${unitLabel(t)}",
                odo = t.odometerKm?.let { "${fmtMoney(it.toDouble())} км" },
                id = t.id,
            )
        },
    )
}

/**
 * The comparison of the last [months] months with refuels, oldest first: (month, amount, km driven
 * in it). The distance is the spread of the month's odometer readings, so it needs two of them.
 */
internal fun monthCompare(txs: List<TransactionDto>, months: Int = 3): List<Triple<String, Double, Long?>> =
    txs.filter { it.occurredAt != null }.groupBy { it.occurredAt!!.take(7) }.toSortedMap().entries.toList().takeLast(months)
        .map { (month, list) ->
            val odo = list.mapNotNull { it.odometerKm }
            // The key is the first seven characters of occurredAt, a year-month prefix such as
            // YYYY-MM. When the characters after the fifth parse as 3, the name is Березень. A
            // month part outside 1 to 12, or not a number, keeps the raw key as the name.
            val name = month.substring(5).toIntOrNull()?.let { MONTHS_NOM.getOrNull(it - 1) }
            // The distance is the maximum minus the minimum of the month's odometer readings.
            // Readings of 10200, 10950 and 10500 give 750; a month with one reading gives null.
            Triple("${name ?: month} ${month.take(4)}", list.sumOf { it.total }, if (odo.size > 1) odo.max() - odo.min() else null)
        }

/** Everything the fuel screen loads; only [txs] is required, the rest is left out when it fails. */
private class FuelLoaded(
    val car: Vehicle?,
    val txs: List<TransactionDto>,
    val prices: List<FuelPriceDayDto>,
    val accounts: List<FuelAccountDto>,
    val rates: CurrencyRatesDto?,
    val receipts: List<ReceiptDto>,
)

/**
 * The "fuel" destination: the active car's refuels with totals and the month comparison, adding,
 * editing and deleting a refuel, the A-95 price trend, fuel-network accounts, and the spending
 * analytics (largest expenses, currency rates).
 */
@Composable
fun FuelScreen(api: GcApi, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    /**
     * Null until the first load succeeds. After that, only a new successful load replaces it, so a
     * failed reload never clears the snapshot.
     */
    var loaded by remember { mutableStateOf<FuelLoaded?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    /**
     * Incrementing this restarts the LaunchedEffect below; every reload path goes through
     * reload().
     */
    var reloadKey by remember { mutableStateOf(0) }
    /**
     * The fuel type code to filter by, with null meaning all. The empty chip code is turned back
     * into null in onSelect.
     */
    var selected by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<TransactionDto?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // A reload keeps the loaded screen up until the new data lands.
    LaunchedEffect(reloadKey) {
        error = null
        try {
            // The car and refuel calls are required; if either throws, the catch records the
            // error. The other four calls each fall back on their own to an empty list or null.
            // All six run one after another in this coroutine.
            val car = api.activeVehicle()
            val txs = api.fuel(car?.id)
            loaded = FuelLoaded(
                car, txs,
                runCatching { api.fuelPrices() }.getOrDefault(emptyList()),
                runCatching { api.fuelAccounts() }.getOrDefault(emptyList()),
                runCatching { api.currencyRates() }.getOrNull(),
                runCatching { api.receipts() }.getOrDefault(emptyList()),
            )
        } catch (t: Throwable) {
            error = t.message ?: "Не вдалося завантажити дані"
        }
    }
    val reload: () -> Unit = { reloadKey++ }

    val s = loaded
    val err = error
    /**
     * With a snapshot present, an error is never shown here and the old data stays up. Without
     * one, the error screen with its retry wins over the skeleton.
     */
    if (s == null) {
        if (err != null) LiveMessage(GcIconKind.ShieldAlert, "Не вдалося завантажити", err, "Повторити", reload, modifier)
        else GcScreen(modifier) { FuelScreenSkeleton() }
        return
    }

    // A type that is no longer recorded falls back to all refuels.
    val sel = selected?.takeIf { code -> s.txs.any { it.fuelType == code } }
    /**
     * Example: if selected is "diesel" but no diesel refuels are left, sel is null, so shown holds
     * every refuel and the "all" chip is highlighted.
     */
    val shown = s.txs.filter { sel == null || it.fuelType == sel }
    // A-95 by its grade key; a source that reports per fuel type gives petrol instead.
    val trend = s.prices.mapNotNull { it.prices["95"] ?: it.prices["gasoline"] }.map { it.toFloat() }

    GcScreen(modifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GcSpace.xl).padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            LiveHeader("ПАЛИВО", "Заправки", s.car?.label ?: "Додай авто в гаражі, щоб записувати заправки.")
            // Adding opens the sheet only when a car exists, because AddFuelSheet needs its id.
            // Editing looks the id up in all refuels, not only the ones shown.
            FuelScreenContent(
                fuelData(shown),
                onAdd = { if (s.car == null) notice = "Спершу додай авто в гаражі." else adding = true },
                onSelect = { selected = it.ifEmpty { null } },
                onEdit = { id -> editing = s.txs.find { it.id == id } },
                items = s.txs, selected = sel, shown = shown,
                onDelete = { id ->
                    scope.launch {
                        // The reload runs whether or not the delete succeeded.
                        runCatching { api.deleteFuel(id) }.onFailure { notice = "Не вдалося видалити заправку." }
                        reload()
                    }
                },
            )
            notice?.let { Text(it, color = c.danger, style = GcTheme.type.caption) }

            // The trend needs at least two points. The headline is the newest price.
            if (trend.size > 1) {
                GcCardElevated(Modifier.fillMaxWidth()) { FuelTrendContent("${fmt2(trend.last().toDouble())} ₴", trend, c) }
            }
            SectionLabel("МЕРЕЖІ АЗС")
            GcCardElevated(Modifier.fillMaxWidth()) {
                // Linking a network ends in the same reload as a delete, with a notice if it
                // fails.
                FuelAccountsContent(s.accounts, c) { code ->
                    scope.launch {
                        runCatching { api.addFuelAccount(code) }.onFailure { notice = "Не вдалося під'єднати мережу." }
                        reload()
                    }
                }
            }

            // Only expense receipts count. They are sorted with
            // LiveAnalyticsReceiptsDescendingComparator, and the first three are kept.
            val top = s.receipts.filter { it.isExpense }.sortedWith(LiveAnalyticsReceiptsDescendingComparator()).take(3)
            if (top.isNotEmpty()) {
                SectionLabel("НАЙБІЛЬШІ ВИТРАТИ")
                GcCardElevated(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                        top.forEach { r ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(receiptTitle(r.vendor, r.documentKind), color = c.fgMuted, style = GcTheme.type.body, maxLines = 1,
                                    modifier = Modifier.weight(1f))
                                Text("${fmtMoney(r.total)} ${curSymbol(r.currency)}", color = c.fg, style = GcTheme.type.mono)
                            }
                        }
                    }
                }
            }
            // The rates section is skipped both when the rates failed to load and when the map is
            // empty.
            s.rates?.takeIf { it.rates.isNotEmpty() }?.let { rates ->
                SectionLabel("КУРСИ ДО ${rates.base}")
                // The card shows the first entries, so the dearest currencies come first.
                val sorted = rates.rates.entries.sortedWith(LiveAnalyticsRatesDescendingComparator()).associate { it.key to it.value }
                // associate builds a LinkedHashMap, so the card gets the entries in the sorted
                // order.
                LiveAnalyticsCard(rates.copy(rates = sorted), c)
            }
        }
    }

    val car = s.car
    /**
     * The sheet needs both the flag and a car. Its prices come from the last price day, or an
     * empty map when none loaded.
     */
    if (adding && car != null) {
        AddFuelSheet(
            api, car.id, prices = s.prices.lastOrNull()?.prices ?: emptyMap(),
            onSaved = { adding = false; reload() }, onDismiss = { adding = false },
        )
    }
    /**
     * While editing holds a refuel, the sheet shows it. Saving clears it and reloads; dismissing
     * only clears it.
     */
    editing?.let { tx -> EditFuelSheet(api, tx, onSaved = { editing = null; reload() }, onDismiss = { editing = null }) }
}

/**
 * The fuel log: type chips, totals, the add button, the month comparison and the rows of [data]
 * with edit and delete. [items] are all refuels and give the chips; [selected] is the type shown
 * (null: all) and [shown] its refuels, which give the comparison.
 */
@Composable
fun FuelScreenContent(
    data: FuelData,
    onAdd: () -> Unit,
    onSelect: (String) -> Unit,
    onEdit: (String) -> Unit,
    items: List<TransactionDto>,
    selected: String?,
    shown: List<TransactionDto>,
    onDelete: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(GcSpace.lg)) {
        // The empty code stands for every type.
        val opts = listOf(FuelOpt("", "Усі")) + items.mapNotNull { it.fuelType }.distinct().map { FuelOpt(it, fuelTypeLabel(it)) }
        // opts always starts with the "all" entry, so the chips appear only with two or more
        // distinct types; one type gives size 2 and no chips.
        if (opts.size > 2) {
            // A null selected matches the empty code, which is the "all" chip at index 0.
            SlidingChips(opts.map { it.label }, opts.indexOfFirst { it.code == (selected ?: "") }, GcTheme.type.caption, 13.dp, 7.dp, true) {
                onSelect(opts[it].code)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            StatMini("Витрачено", data.totalSpent, Modifier.weight(1f))
            StatMini("Обсяг", data.totalQty, Modifier.weight(1f))
            StatMini("Сер. ціна", data.avgPrice, Modifier.weight(1f))
        }
        GcButton("Додати заправку", onAdd, Modifier.fillMaxWidth(), GcButtonVariant.Primary) {
            GcIcon(GcIconKind.Plus, tint = c.fgOnAccent, size = 16.dp)
        }
        // return@Column ends only this lambda. With no rows, shown is empty, and this keeps maxOf
        // and shown.first() below from running on an empty list, where both throw.
        if (data.rows.isEmpty()) {
            LiveMessageInline(GcIconKind.Fuel, "Заправок поки немає", "Додай першу — і тут з'являться витрати, ціна за літр і порівняння місяців.")
            return@Column
        }
        val compare = monthCompare(shown)
        SectionLabel("ПОРІВНЯННЯ МІСЯЦІВ")
        // The comparison is scaled to its largest monthly amount and uses the first shown refuel's
        // currency.
        CompareCard(compare, compare.maxOf { it.second }, shown.first().currency, c)
        SectionLabel("ЗАПРАВКИ · ${data.count}")
        // FuelRowsContent's result is called by the trailing () inside the card.
        GcCardElevated(Modifier.fillMaxWidth()) { FuelRowsContent(data, c, onEdit, onDelete)() }
    }
}

/**
 * [FuelScreenContent] run in [composer], as the restart lambda ([FuelScreenLambda]) of a recomposed
 * call does. A composable function type is, once compiled, a function of the composer and the change
 * flags; [changed] and [defaults] are the change and default masks of the first call, which gave every
 * argument, so only [changedFlags] goes on.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun FuelScreenContent(
    data: FuelData, onAdd: () -> Unit, onSelect: (String) -> Unit, onEdit: (String) -> Unit, items: List<TransactionDto>,
    selected: String?, shown: List<TransactionDto>, onDelete: (String) -> Unit, modifier: Modifier,
    changed: Int, defaults: Int, composer: Composer, changedFlags: Int,
) {
    val content: @Composable () -> Unit = { FuelScreenContent(data, onAdd, onSelect, onEdit, items, selected, shown, onDelete, modifier) }
    (content as (Composer, Int) -> Unit)(composer, changedFlags)
}

/** Edit of one refuel: quantity, unit price, odometer and station; the total follows the first two. */
@Composable
private fun EditFuelSheet(api: GcApi, tx: TransactionDto, onSaved: () -> Unit, onDismiss: () -> Unit) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // Plain states, as saveEditedFuel reads them and resets the saving flag.
    val qty = remember(tx.id) { mutableStateOf(tx.quantity ?: "") }
    // The price starts from the stored unit price text, or else the numeric price through fmt2.
    // The quantity has no numeric fallback and starts empty when absent.
    val price = remember(tx.id) { mutableStateOf(tx.unitPrice ?: fmt2(tx.price)) }
    val odo = remember(tx.id) { mutableStateOf(tx.odometerKm?.toString() ?: "") }
    val station = remember(tx.id) { mutableStateOf(tx.stationName ?: "") }
    // Unlike the four fields, this flag is not keyed on tx.id.
    val saving = remember { mutableStateOf(false) }
    // Quantity and price get the decimal keyboard. The odometer uses the Number keyboard, as it is
    // a whole count of kilometres.
    val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    // A back press or a tap outside calls onDismiss, just like the close icon; none of them saves.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surface).border(1.dp, c.line, GcRadius.lg).padding(GcSpace.xl),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("Заправка", style = GcTheme.type.title, color = c.fg)
                Box(Modifier.pressable(onDismiss)) { GcIcon(GcIconKind.Close, tint = c.fgMuted, size = 20.dp) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                Box(Modifier.weight(1f)) { GcTextField("Кількість, ${unitLabel(tx)}", qty.value, { qty.value = it }, keyboardOptions = decimal) }
                Box(Modifier.weight(1f)) { GcTextField("Ціна за ${unitLabel(tx)}", price.value, { price.value = it }, keyboardOptions = decimal) }
            }
            GcTextField("Пробіг, км", odo.value, { odo.value = it }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            GcTextField("АЗС", station.value, { station.value = it })
            GcButton(
                if (saving.value) "Зберігаємо…" else "Зберегти",
                {
                    // The flag is set before the launch, so a quick second tap finds it set and
                    // does nothing.
                    if (!saving.value) {
                        saving.value = true
                        scope.launch { saveEditedFuel(tx.id, api, qty, price, odo, station, saving, onSaved) }
                    }
                },
                Modifier.fillMaxWidth(), GcButtonVariant.Primary,
            )
        }
    }
}
