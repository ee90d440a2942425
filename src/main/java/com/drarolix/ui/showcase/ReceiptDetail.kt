/*
 * Shows a modal sheet for one receipt or service document, loaded by id. Read-only sections appear
 * only when the document has data for them, followed by edit controls. Every edit goes through one
 * local send helper. It patches the document, replaces the shown detail with the server's reply
 * and, for verification changes only, also calls onChanged. A single busy flag lets only one patch
 * be in flight, and one err text reports the latest failure. The correction form is filled from
 * the loaded document and compared against it on save.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.drarolix.core.model.InvoiceAuditDto
import com.drarolix.core.model.ReceiptDetailDto
import com.drarolix.core.model.ReceiptPatch
import com.drarolix.core.model.ReceiptVerification
import com.drarolix.core.model.Vehicle
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcChip
import com.drarolix.ui.components.GcChipTone
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcKeyValueRow
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.launch

/** Cost scopes a document can be booked under: the code sent on save and its chip label. */
private val COST_SCOPES = listOf("vehicle" to "Авто", "personal" to "Особисте", "business" to "Бізнес")

/** Labels of the recognised fields that field flags name; other names show as they come. */
private fun fieldLabel(field: String): String = when (field) {
    "vendor_name" -> "Продавець"
    "receipt_date" -> "Дата"
    "total_amount" -> "Сума"
    "currency_code" -> "Валюта"
    else -> field
}

/**
 * Sheet of one document: amount, line items by category, checklist, recommendations, field flags,
 * warranty and next-service dates and the invoice audit. It verifies, corrects or rejects the
 * document, links a car, keeps a note and sets the cost scope. A verification change is handed on
 * to [onChanged]; the other edits update the sheet in place.
 */
@Composable
fun ReceiptDetailSheet(
    api: GcApi,
    id: String,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val t = GcTheme.colors
    val scope = rememberCoroutineScope()
    // detail, loadErr and the form fields are keyed on id, so another document starts fresh.
    // vehicles, busy and err are not keyed and carry over.
    var detail by remember(id) { mutableStateOf<ReceiptDetailDto?>(null) }
    var loadErr by remember(id) { mutableStateOf<String?>(null) }
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Correction fields and the note, filled once the document has loaded.
    var vendor by remember(id) { mutableStateOf("") }
    var date by remember(id) { mutableStateOf("") }
    var total by remember(id) { mutableStateOf("") }
    var note by remember(id) { mutableStateOf("") }

    // Runs again whenever id changes. The vehicle fetch always runs after the receipt fetch,
    // whether that succeeded or not.
    LaunchedEffect(id) {
        // On success the form fields are filled from the document: nulls become empty strings and
        // total is formatted with fmt2. A failure only sets loadErr and leaves detail null, so the
        // sheet shows the error.
        runCatching { api.receipt(id) }.fold(
            onSuccess = { d ->
                detail = d
                vendor = d.vendor ?: ""; date = d.date ?: ""; total = fmt2(d.total); note = d.userNote ?: ""
            },
            onFailure = { loadErr = "Не вдалося відкрити документ." },
        )
        // The car list only feeds the link chips; without it they are left out.
        vehicles = runCatching { api.vehicles() }.getOrDefault(emptyList())
    }

    // Sends one change. With [handOn] the change goes to onChanged; otherwise the sheet shows the
    // answer. Taps while a change is in flight are ignored.
    fun send(patch: ReceiptPatch, handOn: Boolean) {
        // busy is set synchronously before the coroutine starts, so a second tap before the reply
        // returns here.
        if (busy) return
        // err is cleared before each attempt, so an old failure does not stay next to a new
        // result.
        busy = true; err = null
        scope.launch {
            // The reply replaces detail, so badges, buttons and chips show the saved state, and
            // busy is reset on both paths. The text fields are not filled again, so they keep what
            // the user typed.
            runCatching { api.patchReceipt(id, patch) }.fold(
                onSuccess = { busy = false; detail = it; if (handOn) onChanged() },
                onFailure = { busy = false; err = "Не вдалося зберегти. Спробуй ще." },
            )
        }
    }

    // Only the fields that differ from the document are sent, with the status "corrected".
    fun correct(d: ReceiptDetailDto) {
        // A comma decimal and plain spaces are accepted, so "1 234,5" becomes 1234.5. Anything
        // else that will not parse stops the save with a message.
        val sum = total.replace(',', '.').replace(" ", "").toDoubleOrNull()
        if (sum == null) { err = "Вкажи суму числом."; return }
        // A field is sent only when it is non-empty and differs from the document, so an emptied
        // field cannot erase a value. Example: vendor unchanged and total 1234.5 against 1200.0
        // sends only totalAmount. With no differences at all, the patch still sets Corrected and
        // goes to onChanged.
        send(ReceiptPatch(
            vendorName = vendor.trim().takeIf { it.isNotEmpty() && it != d.vendor },
            receiptDate = date.trim().takeIf { it.isNotEmpty() && it != d.date },
            totalAmount = fmt2(sum).takeIf { sum != d.total },
            verification = ReceiptVerification.Corrected,
        ), handOn = true)
    }

    // The dialog content fades in and grows from 98% to full size once, when first shown.
    Dialog(onDismissRequest = onDismiss) {
        var show by remember { mutableStateOf(false) }
        // show flips after the first composition, so animateFloatAsState has a 0 → 1 change to
        // animate.
        LaunchedEffect(Unit) { show = true }
        val appear by animateFloatAsState(if (show) 1f else 0f, animationSpec = GcMotion.gentle(), label = "sheet")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = appear
                    // Scale follows alpha: appear 0 gives 0.98, 0.5 gives 0.99 and 1 gives 1.0.
                    val s = 0.98f + 0.02f * appear
                    scaleX = s; scaleY = s
                }
                .clip(GcRadius.lg)
                .background(t.surface)
                .border(1.dp, t.line, GcRadius.lg)
                .heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState())
                .padding(GcSpace.xl),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            // Read once into a local so the null check below smart-casts for the rest of the
            // column.
            val d = detail
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(if (d == null) "Документ" else receiptTitle(d.vendor, d.documentKind), color = t.fg, style = GcTheme.type.title)
                    if (d != null) {
                        // The subtitle joins kind, formatted date and number with dots and skips
                        // any that are null.
                        val sub = listOfNotNull(receiptKindLabel(d.documentKind), d.date?.let { formatIsoDate(it) }, d.receiptNumber?.let { "№ $it" })
                        Text(sub.joinToString(" · "), color = t.fgSubtle, style = GcTheme.type.caption)
                    }
                }
                // The close icon calls onDismiss directly, with no unsaved-changes check.
                Box(Modifier.pressable(onDismiss)) { GcIcon(GcIconKind.Close, tint = t.fgMuted, size = 20.dp) }
            }
            if (d == null) {
                // Still loading, or the load failed.
                Text(loadErr ?: "Завантажую…", color = if (loadErr != null) t.danger else t.fgSubtle, style = GcTheme.type.body)
                // Leaving the column early skips every section and button while nothing is loaded.
                return@Column
            }

            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("${fmtMoney(d.total)} ${curSymbol(d.currency)}", color = t.fg, style = GcTheme.type.number)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A non-expense document gets an extra neutral badge next to its verification
                    // status.
                    if (!d.isExpense) GcBadge("Не витрата", tone = GcTone.Neutral)
                    ReceiptStatusBadge(d.verification)
                }
            }
            d.summary?.let { Text(it, color = t.fgMuted, style = GcTheme.type.body) }
            // Only whether the value exists is used; the matching document is neither shown nor
            // linked.
            if (d.possibleDuplicateOf != null) {
                Text("Схоже на документ, який уже є: той самий продавець, дата й сума.", color = t.warning, style = GcTheme.type.caption)
            }
            d.warnings.forEach { Text(it, color = t.warning, style = GcTheme.type.caption) }

            // A "missing" status shows in the bad tone and any other status as a warning; field
            // names go through fieldLabel.
            if (d.flags.isNotEmpty()) DetailGroup("Поля на перевірку") {
                d.flags.forEach { f ->
                    GcKeyValueRow(fieldLabel(f.field), tone = if (f.status == "missing") GcChipTone.Bad else GcChipTone.Warn) {
                        Text(f.reason, color = t.fgSubtle, style = GcTheme.type.caption)
                    }
                }
            }

            // Groups keep the order in which they first appear. Each group's sum parses the item
            // totals from text and counts null or unparsable ones as 0, so "100.50" and null give
            // 100.5.
            if (d.lineItems.isNotEmpty()) DetailGroup("Позиції") {
                // Items without a work category are grouped by their line type (labour, part …).
                d.lineItems.groupBy { it.workCategory ?: it.lineType }.forEach { (cat, items) ->
                    val sum = items.sumOf { it.total?.toDoubleOrNull() ?: 0.0 }
                    Text("${receiptCategoryLabel(cat)} · ${fmtMoney(sum)} ${curSymbol(d.currency)}", color = t.accent, style = GcTheme.type.label)
                    items.forEach { li ->
                        GcKeyValueRow(li.description) {
                            // Shows "qty × unit price = total" when all three exist. If qty or
                            // unit price is missing, only the total shows; with none of them the
                            // line is empty.
                            Text(listOfNotNull(li.qty?.let { q -> li.unitPrice?.let { "$q × $it" } }, li.total).joinToString(" = "),
                                color = t.fg, style = GcTheme.type.mono)
                        }
                    }
                }
            }

            if (d.checklist.isNotEmpty()) DetailGroup("Чек-лист") {
                d.checklist.forEach { item ->
                    val tone = when (item.status) { "ok" -> GcChipTone.Accent; "attention" -> GcChipTone.Warn; "fail" -> GcChipTone.Bad; else -> GcChipTone.Neutral }
                    GcKeyValueRow(item.name, tone = tone) { Text(checklistStatusLabel(item.status), color = t.fgMuted, style = GcTheme.type.caption) }
                    item.note?.let { Text(it, color = t.fgSubtle, style = GcTheme.type.caption) }
                }
            }

            if (d.recommendations.isNotEmpty()) DetailGroup("Рекомендації") {
                d.recommendations.forEach { r ->
                    Text(r.description, color = t.fg, style = GcTheme.type.body)
                    // The estimate is shown as given, with the document's currency symbol. The
                    // line is left out when there is neither an urgency label nor an estimate.
                    val meta = listOfNotNull(recommendationUrgencyLabel(r.urgency), r.priceEstimate?.let { "≈ $it ${curSymbol(d.currency)}" })
                    if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = t.fgSubtle, style = GcTheme.type.caption)
                }
            }

            val dates = listOfNotNull(
                d.validUntil?.let { "Гарантія до" to it },
                d.nextServiceDate?.let { "Наступне ТО" to it },
            )
            // The group appears if any of its four sources exists; each row inside still checks
            // its own value.
            if (dates.isNotEmpty() || d.warrantyNote != null || d.odometerKm != null || d.masterNotes != null) DetailGroup("Гарантія й обслуговування") {
                dates.forEach { (label, day) ->
                    GcKeyValueRow(label) { Text("${formatIsoDate(day)} · ${relativeDueLabel(day)}", color = t.fg, style = GcTheme.type.caption) }
                }
                // The odometer is converted to Double so it can go through fmtMoney.
                d.odometerKm?.let { km -> GcKeyValueRow("Пробіг") { Text("${fmtMoney(km.toDouble())} км", color = t.fg, style = GcTheme.type.caption) } }
                d.warrantyNote?.let { Text(it, color = t.fgMuted, style = GcTheme.type.caption) }
                d.masterNotes?.let { Text("Майстер: $it", color = t.fgMuted, style = GcTheme.type.caption) }
            }

            // The document currency is used only for findings that have no currency of their own.
            d.audit?.let { AuditGroup(it, d.currency) }

            // Correction of what was read; saving marks the document corrected.
            DetailGroup("Виправити") {
                // Typing changes only local text; nothing is sent until "Зберегти виправлення"
                // runs correct().
                GcTextField("Продавець", vendor, { vendor = it })
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                    // The typed date is sent as trimmed text with no format check; the placeholder
                    // only suggests year-month-day.
                    Box(Modifier.weight(1f)) { GcTextField("Дата", date, { date = it }, placeholder = "2025-03-02") }
                    Box(Modifier.weight(1f)) {
                        GcTextField("Сума", total, { total = it }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    }
                }
            }

            if (vehicles.isNotEmpty()) DetailGroup("Авто") {
                // Picking a car or scope sends a patch at once without calling onChanged, even if
                // that chip is already selected. The reply's vehicleId or costScope then moves the
                // accent.
                ChoiceChips(vehicles.map { it.id to it.label }, d.vehicleId) { send(ReceiptPatch(vehicleId = it), handOn = false) }
            }
            DetailGroup("Віднести до") {
                ChoiceChips(COST_SCOPES, d.costScope) { send(ReceiptPatch(costScope = it), handOn = false) }
            }
            DetailGroup("Нотатка") {
                GcTextField("Нотатка", note, { note = it }, placeholder = "Що варто пам'ятати про цей документ")
                // A blank note sends a null userNote with clearUserNote set. Otherwise the trimmed
                // text goes with clearUserNote false.
                GcButton(
                    "Зберегти нотатку",
                    // A blank note removes the stored one.
                    { send(ReceiptPatch(userNote = note.trim().ifBlank { null }, clearUserNote = note.isBlank()), handOn = false) },
                    Modifier.fillMaxWidth(), GcButtonVariant.Secondary,
                )
            }

            // Shows the latest failure from send or from correct()'s number check; the next send
            // clears it.
            err?.let { Text(it, color = t.danger, style = GcTheme.type.caption) }

            // Confirm and Reject are hidden when the document already has that status, while
            // correction is always offered; these three actions go on to onChanged.
            if (d.verification != ReceiptVerification.Verified) {
                // Only this label shows busy. All buttons still call send, which drops taps while
                // busy.
                GcButton(if (busy) "Зберігаємо…" else "Підтвердити", { send(ReceiptPatch(verification = ReceiptVerification.Verified), handOn = true) },
                    Modifier.fillMaxWidth(), GcButtonVariant.Primary)
            }
            GcButton("Зберегти виправлення", { correct(d) }, Modifier.fillMaxWidth(), GcButtonVariant.Secondary)
            if (d.verification != ReceiptVerification.Rejected) {
                GcButton("Відхилити", { send(ReceiptPatch(verification = ReceiptVerification.Rejected), handOn = true) },
                    Modifier.fillMaxWidth(), GcButtonVariant.Ghost)
            }
        }
    }
}

/** The invoice audit: its verdict, overcharge per currency, each finding and the review reasons. */
@Composable
private fun AuditGroup(a: InvoiceAuditDto, currency: String) {
    val t = GcTheme.colors
    DetailGroup("Перевірка рахунку") {
        // Statuses other than clear and warning are shown as given; only clear is green.
        val verdict = when (a.status) { "clear" -> "Переплат не знайдено"; "warning" -> "Можлива переплата"; else -> a.status }
        Text(verdict, color = if (a.status == "clear") t.success else t.warning, style = GcTheme.type.body)
        // One overcharge row for each currency in overchargeTotals.
        a.overchargeTotals.forEach { (cur, sum) ->
            GcKeyValueRow("Переплата") { Text("≈ ${fmtMoney(sum)} ${curSymbol(cur)}", color = t.warning, style = GcTheme.type.mono) }
        }
        a.findings.forEach { f ->
            val cur = curSymbol(f.currency ?: currency)
            // The heading joins the operation code and category and drops a blank code; with both
            // missing, the heading is empty.
            Text(listOfNotNull(f.operationCode.ifBlank { null }, f.operationCategory?.let { receiptCategoryLabel(it) }).joinToString(" · "),
                color = t.fg, style = GcTheme.type.label)
            // Each detail line appears only when its value exists, with normative limits added
            // after the charged amount or hours. The finding's arguments follow as bullets.
            listOfNotNull(
                f.chargedAmount?.let { c -> "Сплачено $c $cur" + (f.normativeMaxAmount?.let { " · норма до $it $cur" } ?: "") },
                f.chargedHours?.let { h -> "Години: $h" + (f.normativeMaxHours?.let { " · норма до $it" } ?: "") },
                f.priceDelta?.let { "Різниця: $it $cur" },
                f.evidence,
                f.sourceName?.let { s -> "Джерело: $s" + (f.sourceVersion?.let { " ($it)" } ?: "") },
            ).plus(f.arguments.map { "• $it" }).forEach { Text(it, color = t.fgSubtle, style = GcTheme.type.caption) }
        }
        a.reviewReasons.forEach { Text(it, color = t.fgMuted, style = GcTheme.type.caption) }
    }
}

/** A captioned group of the sheet. */
@Composable
private fun DetailGroup(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // The title is upper-cased here, so callers pass it in normal case.
        SectionLabel(title.uppercase())
        content()
    }
}

/** One chip per option (code, label); the [selected] code is accented and a tap picks a code. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceChips(options: List<Pair<String, String>>, selected: String?, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // The selected chip is found by matching code; a null selected leaves every chip neutral.
        options.forEach { (code, label) ->
            GcChip(label, Modifier.pressable({ onPick(code) }), if (code == selected) GcChipTone.Accent else GcChipTone.Neutral)
        }
    }
}
