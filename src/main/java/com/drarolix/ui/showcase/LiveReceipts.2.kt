package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.ReceiptDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCard
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcEmptyState
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.receipts.ReceiptScanner
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch

@Composable
private fun ReceiptsScreen(
    api: GcApi,
    receipts: List<ReceiptDto>,
    scanner: ReceiptScanner?,
    platform: PlatformServices?,
    onReload: () -> Unit,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // The first receipt's currency labels every total on the screen. "UAH" is used when the list
    // is empty or that currency is null.
    val currency = receipts.firstOrNull()?.currency ?: "UAH"

    var scanning by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var openId by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("all") }

    // Знімок камерою: розпізнати й відкрити створений документ.
    fun runScan() {
        scope.launch {
            // Clearing both messages leaves only the outcome of this run on screen.
            scanning = true; error = null; notice = null
            // A null scanner or a null capture sends nothing; only the scanning flag is reset.
            val cap = scanner?.capture()
            if (cap != null) {
                val created = api.scanReceipt(cap, cap.mimeType)
                if (created == null) error = "Не вдалося розпізнати документ."
                else {
                    openId = created.id
                    onReload()
                }
            }
            scanning = false
        }
    }

    // Файл із галереї: завантажити на розпізнавання.
    fun runUpload() {
        scope.launch {
            scanning = true; error = null; notice = null
            val file = platform?.pickReceiptFile()
            if (file != null) {
                // Unknown kinds send a null mime type.
                val mt = when (file.kind) {
                    "image" -> file.mimeType
                    "pdf" -> "application/pdf"
                    else -> null
                }
                val created = api.scanReceipt(file.bytes, mt)
                when {
                    created == null -> error = "Не вдалося завантажити файл."
                    // Excel documents are not opened in the sheet. Only a notice is shown.
                    isExcelDoc(created.documentKind) -> notice = excelImportNotice(file.kind)
                    else -> openId = created.id
                }
                // Reloads after any picked file, even a failed one. The camera path reloads only
                // on success.
                onReload()
            }
            scanning = false
        }
    }

    // Деталь документа — sheet.
    openId?.let { id ->
        ReceiptDetailSheet(api, id, { openId = null; onReload() }) { openId = null }
    }

    GcScreen {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(GcSpace.xl).padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            LiveHeader(
                "ДОКУМЕНТИ", "Чеки",
                "Кожна витрата — розпізнана й у гаманці авто."
            )

            // Стат-плитки: документи · цей місяць · на перевірку.
            if (receipts.isNotEmpty()) {
                // The latest date string by plain string comparison, cut to "YYYY-MM". This is the
                // newest month that has receipts, not the current calendar month. It is null when
                // no receipt has a date.
                val monthPrefix = receipts.mapNotNull { it.date }.maxOrNull()?.take(7)
                // Only expenses count. Undated receipts never match, since they fall back to "".
                val monthSpend = receipts.filter { it.isExpense && monthPrefix != null && (it.date ?: "").startsWith(monthPrefix) }
                    .sumOf { it.total }
                val review = receipts.count { it.verification.needsReview }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                ) {
                    StatMini("Документів", "${animatedInt(receipts.size)}", Modifier.weight(1f))
                    StatMini("Цей місяць", "${fmtMoney(animatedNumber(monthSpend))} ${curSymbol(currency)}", Modifier.weight(1f))
                    // The warning line appears once at least one receipt needs review.
                    StatMini("На перевірку", "${animatedInt(review)}", Modifier.weight(1f), warn = review > 0)
                }
            }

            // Actions.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            ) {
                // The camera button appears only when a scanner exists and reports itself
                // available.
                if (scanner != null && scanner.available) {
                    GcButton(
                        if (scanning) "Розпізнаю…" else "Камера",
                        onClick = { runScan() },
                        modifier = Modifier.weight(1f), variant = GcButtonVariant.Primary, icon = { scanIcon(c) },
                    )
                }
                if (platform != null) {
                    GcButton(
                        "З галереї",
                        onClick = { runUpload() },
                        modifier = Modifier.weight(1f), variant = GcButtonVariant.Secondary, icon = { uploadIcon(c) },
                    )
                }
            }
            error?.let { Text(it, color = c.danger, style = GcTheme.type.caption) }
            notice?.let { Text(it, color = c.accent, style = GcTheme.type.caption) }

            if (receipts.isEmpty()) {
                LiveMessageInline(
                    GcIconKind.Receipt, "Чеків поки немає",
                    "Сфотографуй чек чи акт робіт — і він тут, із сумою, датою й позиціями."
                )
                // With no receipts, this stops before the filters, the chart and the list. The
                // header and actions are still drawn.
                return@Column
            }

            // Фільтри (повзунок).
            val filterValues = listOf("all", "needs_review", "verified")
            val filterLabels = listOf("Усі", "На перевірку", "Звірені")
            // An unknown filter value selects chip 0 ("all") visually, while the list still uses
            // the raw value.
            val fIdx = filterValues.indexOf(filter).coerceAtLeast(0)
            SlidingChips(filterLabels, fIdx, GcTheme.type.caption, 13.dp, 7.dp, false) {
                // The chip index maps straight back into filterValues, so both lists must keep the
                // same order and length.
                filter = filterValues[it]
            }

            val shown = receipts.filter { r -> receiptMatchesFilter(r, filter) }

            // Картка з графіком витрат за фільтром.
            GcCardElevated(Modifier.fillMaxWidth(), true) {
                // Sorting before groupBy keeps the days in chronological order, because groupBy
                // keeps keys in first-seen order. The key is the date, or else the first 10 chars
                // of createdAt; it is null when both are missing.
                val byDay = shown.sortedBy { it.date ?: it.createdAt ?: "" }
                    .groupBy { it.date ?: it.createdAt?.take(10) }
                    .map { (day, rs) -> day to rs.sumOf { it.total } }
                Column {
                    Text("Витрати з часом", style = GcTheme.type.label, color = c.t2)
                    LiveLineChart(byDay, Modifier.fillMaxWidth().height(160.dp), currency)
                }
            }

            // Список документів за фільтром.
            AnimatedContent(
                targetState = filter,
                transitionSpec = {
                    (fadeIn(GcMotion.fade()) + slideInVertically(GcMotion.offset()) { it / 12 }) togetherWith
                        fadeOut(GcMotion.fade())
                }, label = "receiptsFilter",
            ) { target ->
                Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    // Filters by the animated target, not the current filter, so the outgoing list
                    // keeps its old rows while it fades out.
                    receipts.filter { r -> receiptMatchesFilter(r, target) }.forEachIndexed { i, r ->
                        if (i > 0) Divider(color = c.border, thickness = 1.dp)
                        ReceiptRow(r) { openId = r.id }
                    }
                }
            }
        }
    }
}

/** Стат-комірка дашборда (значення + підпис). */
@Composable
private fun StatMini(label: String, value: String, modifier: Modifier, warn: Boolean = false) {
    val c = GcTheme.colors
    GcCardElevated(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label.uppercase(), style = GcTheme.type.caption, color = c.t2)
            Text(value, style = GcTheme.type.number)
            if (warn) Text("● потребує уваги", style = GcTheme.type.text3, color = c.warn)
        }
    }
}

@Composable
private fun LiveMessageInline(icon: GcIconKind, title: String, subtitle: String) {
    GcCard(Modifier.fillMaxWidth(), strong = true) {
        GcEmptyState(icon, title, subtitle)
    }
}
