/*
 * Shows the receipts screen. LiveReceipts wraps api.receipts() in a loader. ReceiptsLoader fetches
 * the list and chooses between an error, a skeleton or the screen, and ReceiptsScreen renders stat
 * tiles, camera and gallery actions, filter chips, a spend chart and the receipt cards. Tapping a
 * card or ingesting a file sets the shared openId state, which opens the detail sheet. runScan and
 * runUpload launch in the screen's coroutine scope, get bytes from the scanner or the platform
 * picker and pass them to ingestReceipt, which calls scanReceipt, writes the shared scanning,
 * error, notice and openId states and asks the loader to reload.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.drarolix.core.model.ReceiptDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.receipts.ReceiptScanner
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCard
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcEmptyState
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.drarolix.ui.theme.GcRadius
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.drarolix.ui.components.clickableNoRipple
import kotlin.math.max
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.font.FontWeight
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcTone
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import com.drarolix.ui.components.GcListRow
import com.drarolix.ui.components.GcSection
import com.drarolix.ui.components.GcListGroup
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import com.drarolix.ui.platform.PickedFile
import com.drarolix.ui.theme.GcColors

@Composable
fun LiveReceipts(
    api: GcApi,
    scanner: ReceiptScanner? = null,
    platform: PlatformServices? = null,
    modifier: Modifier = Modifier,
) {
    // Remembered per api instance, so recompositions give the loader the same lambda. The loader's
    // effect is keyed only on its reload counter, so a different api is first fetched from at the
    // next reload.
    val load = remember(api) { suspend { api.receipts() } }
    ReceiptsLoader(load = load, modifier = modifier) { receipts, onReload ->
        ReceiptsScreen(api, receipts, scanner, platform, onReload)
    }
}

// Fetches the receipts and shows an error message with retry, a skeleton while loading, or the content.
@Composable
private fun ReceiptsLoader(
    load: suspend () -> List<ReceiptDto>,
    modifier: Modifier = Modifier,
    content: @Composable (List<ReceiptDto>, () -> Unit) -> Unit,
) {
    // Null until the first fetch succeeds; that null is what selects the skeleton below.
    var receipts by remember { mutableStateOf<List<ReceiptDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by reload; its value means nothing beyond restarting the effect.
    var reloadKey by remember { mutableStateOf(0) }

    // Keyed on reloadKey, so each reload cancels any running fetch and starts a new one. Only the
    // error is cleared: a retry after a failed first load shows the skeleton again, while a reload
    // after a change keeps the list, and with it the screen's open document, on screen.
    LaunchedEffect(reloadKey) {
        error = null
        try {
            receipts = load()
        } catch (t: Throwable) {
            // Any failure lands here, and one without a message falls back to a fixed Ukrainian
            // text.
            error = t.message ?: "Не вдалося завантажити дані"
        }
    }

    val reload: () -> Unit = { reloadKey++ }
    val err = error
    val list = receipts
    // The error is checked first, so a failed reload hides an already loaded list behind the retry
    // message until a retry succeeds.
    if (err != null) {
        LiveMessage(GcIconKind.ShieldAlert, "Не вдалося завантажити", err, "Повторити", reload, modifier)
    } else if (list == null) {
        ReceiptsSkeleton(modifier)
    } else {
        content(list, reload)
    }
}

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
    // The stat tile and the chart use one currency, taken from the first receipt; an empty list
    // falls back to UAH.
    val currency = receipts.firstOrNull()?.currency ?: "UAH"

    // Kept as MutableState holders rather than delegates because runScan, runUpload and
    // ingestReceipt receive them and write them from coroutines; a non-null openId shows the
    // detail sheet.
    val scanning = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val openId = remember { mutableStateOf<String?>(null) }
    // One of the filterValues below; it drives both the chart and the list.
    var filter by remember { mutableStateOf("all") }

    // Деталь документа — sheet.
    openId.value?.let { id ->
        ReceiptDetailSheet(api, id, { openId.value = null; onReload() }) { openId.value = null }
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
                // Dates are compared as strings, so the maximum is the latest date when they are
                // ISO formatted, and take(7) keeps the year-month part, e.g. YYYY-MM-DD becomes
                // YYYY-MM. The month shown is therefore the month of the newest receipt, not
                // necessarily the current calendar month.
                val monthPrefix = receipts.mapNotNull { it.date }.maxOrNull()?.take(7)
                // Only expenses dated in that month are summed. Receipts without a date never
                // match, and a null prefix, when no receipt has a date, gives 0.
                val monthSpend = receipts.filter { it.isExpense && monthPrefix != null && (it.date ?: "").startsWith(monthPrefix) }
                    .sumOf { it.total }
                // Counted over all receipts, regardless of the selected filter.
                val review = receipts.count { it.verification.needsReview }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                ) {
                    // The counters tween up from zero on first show, and toward the new value when
                    // it changes.
                    StatMini("Документів", "${animatedInt(receipts.size)}", Modifier.weight(1f))
                    StatMini("Цей місяць", "${fmtMoney(animatedNumber(monthSpend))} ${curSymbol(currency)}", Modifier.weight(1f))
                    StatMini("На перевірку", "${animatedInt(review)}", Modifier.weight(1f), warn = review > 0)
                }
            }

            // Actions.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            ) {
                // The camera button appears only when a scanner exists and reports itself
                // available. The gallery button needs only platform services, so the row may hold
                // two, one or no buttons.
                if (scanner != null && scanner.available) {
                    // Both buttons share the scanning flag. The label switches here, and runScan
                    // and runUpload refuse to start while the flag is set.
                    GcButton(
                        if (scanning.value) "Розпізнаю…" else "Камера",
                        onClick = { runScan(scope, scanning, error, scanner, notice, api, onReload, openId) },
                        modifier = Modifier.weight(1f), variant = GcButtonVariant.Primary, leading = { scanIcon(c) },
                    )
                }
                if (platform != null) {
                    GcButton(
                        "З галереї",
                        onClick = { runUpload(platform, scope, scanning, error, notice, api, onReload, openId) },
                        modifier = Modifier.weight(1f), variant = GcButtonVariant.Secondary, leading = { uploadIcon(c) },
                    )
                }
            }
            // Error and notice are independent, so both lines can show at once.
            error.value?.let { Text(it, color = c.danger, style = GcTheme.type.caption) }
            notice.value?.let { Text(it, color = c.accent, style = GcTheme.type.caption) }

            if (receipts.isEmpty()) {
                LiveMessageInline(
                    GcIconKind.Receipt, "Чеків поки немає",
                    "Сфотографуй чек чи акт робіт — і він тут, із сумою, датою й позиціями."
                )
                // With no receipts, the filters, chart and list are skipped. The action buttons
                // above still work, so the first document can be added.
                return@Column
            }

            // Фільтри (повзунок).
            val filterValues = listOf("all", "needs_review", "verified")
            val filterLabels = listOf("Усі", "На перевірку", "Звірені")
            // indexOf gives -1 for a value not in the list, and that is coerced to 0 so the first
            // chip is highlighted. Values and labels pair up by index.
            val fIdx = filterValues.indexOf(filter).coerceAtLeast(0)
            // The callback receives the chosen chip's index, which maps back to the value at the
            // same position.
            SlidingChips(filterLabels, fIdx, GcTheme.type.caption, 13.dp, 7.dp, false) {
                filter = filterValues[it]
            }

            // Used only for the chart. The list refilters inside AnimatedContent with its own
            // target, so the outgoing list keeps its old filter while it fades out.
            val shown = receipts.filter { r -> receiptMatchesFilter(r, filter) }

            // Картка з графіком витрат за фільтром.
            GcCardElevated(Modifier.fillMaxWidth(), true) {
                // Sorted by date, else by creation time, then grouped per day: the date as is,
                // else the first ten characters of createdAt. groupBy keeps first-seen order, so
                // the chart runs in sort order. Totals are summed over every shown receipt,
                // expense or not; two receipts of 100 and 50 on one day give a single point of
                // 150. Receipts with neither field sort first and share one null-keyed point.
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
                    // Dividers go only between rows, never above the first.
                    receipts.filter { r -> receiptMatchesFilter(r, target) }.forEachIndexed { i, r ->
                        if (i > 0) Divider(color = c.border, thickness = 1.dp)
                        // Tapping sets openId, which shows the detail sheet on the next
                        // composition.
                        ReceiptCard(r) { openId.value = r.id }
                    }
                }
            }
        }
    }
}

/** Стат-комірка дашборда (значення + підпис). */
@Composable
internal fun StatMini(label: String, value: String, modifier: Modifier, warn: Boolean = false) {
    // The warn line appears under the value only when warn is set; the screen sets it when any
    // receipt needs review.
    val c = GcTheme.colors
    GcCardElevated(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label.uppercase(), style = GcTheme.type.caption, color = c.t2)
            Text(value, style = GcTheme.type.number)
            if (warn) Text("● потребує уваги", style = GcTheme.type.text3, color = c.warn)
        }
    }
}

/**
 * Thin wrappers over the shared state holders; each one only reads or assigns value.
 */
private fun readScanning(s: MutableState<Boolean>): Boolean = s.value
private fun writeScanning(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readError(s: MutableState<String?>): String? = s.value
private fun writeError(s: MutableState<String?>, v: String?) { s.value = v }

private fun readNotice(s: MutableState<String?>): String? = s.value
private fun writeNotice(s: MutableState<String?>, v: String?) { s.value = v }

private fun readOpenId(s: MutableState<String?>): String? = s.value
private fun writeOpenId(s: MutableState<String?>, v: String?) { s.value = v }

private fun readFilter(s: MutableState<String?>): String? = s.value
private fun writeFilter(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * Closes any open sheet first, then asks the loader to refetch.
 */
private fun showAllAndReload(onReload: () -> Unit, openId: MutableState<String?>) {
    writeOpenId(openId, null)
    onReload()
}

/**
 * Sends one captured or picked file to scanReceipt and turns the result into screen state.
 * scanning is set while the call runs, then notice, openId or error reflect the outcome, and a
 * successful response triggers a reload. It runs inside the caller's coroutine and returns only
 * after the request finishes.
 */
private suspend fun ingestReceipt(
    scanning: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    api: GcApi,
    onReload: () -> Unit,
    openId: MutableState<String?>,
    bytes: ByteArray,
    sha: String,
    filename: String,
    mime: String?,
    kind: String,
) {
    // Set here, after the capture or pick has already returned. It is cleared at the end on both
    // success and failure, because runCatching turns exceptions into a result.
    writeScanning(scanning, true)
    // A notice from an earlier upload is cleared here; the caller has already cleared the error.
    writeNotice(notice, null)
    // The active vehicle is optional; any failure to fetch it yields null.
    val vid = runCatching { api.activeVehicle()?.id }.getOrNull()
    // duplicate tells how the server matched the file. same_file opens the existing document,
    // same_document only warns, and any other value, null included, is handled as a new document.
    runCatching { api.scanReceipt(bytes, sha, filename, mime, vid) }
        .onSuccess { res ->
            when (res.duplicate) {
                "same_file" -> {
                    writeNotice(notice, "Цей файл уже прочитано — відкриваю наявний документ.")
                    // Open the already existing document.
                    writeOpenId(openId, res.id)
                }
                "same_document" -> writeNotice(notice, "Схоже на документ, який уже є: той самий продавець, дата й сума. Перевір, чи це не дубль.")
                // A new document opens in the sheet; an Excel table is not opened, only a notice is shown.
                else -> if (isExcelDoc(res.documentKind)) writeNotice(notice, excelImportNotice(kind)) else writeOpenId(openId, res.id)
            }
            // Reloads after every successful response, duplicate or not. The loader keeps the list
            // on screen during a reload, so a sheet opened through openId stays open.
            onReload()
        }
        .onFailure { writeError(error, "Не вдалося розпізнати документ. Спробуй ще раз.") }
    writeScanning(scanning, false)
}

private fun runScan(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    error: MutableState<String?>,
    scanner: ReceiptScanner?,
    notice: MutableState<String?>,
    api: GcApi,
    onReload: () -> Unit,
    openId: MutableState<String?>,
) {
    // While a scan or upload is running, the tap does nothing.
    if (readScanning(scanning)) return
    scope.launch {
        writeError(error, null)
        // A null capture and a thrown exception both end the coroutine quietly: no error is shown
        // and scanning is never set.
        val cap = runCatching { scanner?.capture() }.getOrNull() ?: return@launch
        // Camera captures are always sent with kind image.
        ingestReceipt(scanning, error, notice, api, onReload, openId, cap.bytes, cap.sha256, cap.filename, cap.mime, "image")
    }
}

/** Picks a receipt (a photo, a PDF or an Excel table) and ingests it, unless a scan is already running or no platform services exist. */
private fun runUpload(platform: PlatformServices?, scope: CoroutineScope, scanning: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>, api: GcApi, onReload: () -> Unit, openId: MutableState<String?>) {
    // The same guard as runScan, plus a check for missing platform services.
    if (scanning.value || platform == null) return
    scope.launch {
        error.value = null
        // If no file is picked, the coroutine ends here; the only state change is the cleared
        // error.
        val file = platform.pickReceiptFile() ?: return@launch
        // The MIME type sent is the file's own for images, application/pdf for PDFs even when only
        // the extension matched, and null for Excel and other files. For example, scan.PDF
        // reported as application/octet-stream gets kind pdf and is sent as application/pdf.
        val mt = when (file.kind) { "image" -> file.mime; "pdf" -> "application/pdf"; else -> null }
        // The kind is passed on so the notice can tell a picked Excel file from another file that
        // was read as a table.
        ingestReceipt(scanning, error, notice, api, onReload, openId, file.bytes, file.sha256, file.filename, mt, file.kind)
    }
}

// Draws one receipt as an elevated card with its icon, title, date, summary, amount and status badges.
@Composable
fun ReceiptCard(r: ReceiptDto, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = GcTheme.colors
    // The whole card is the tap target.
    GcCardElevated(modifier = modifier.fillMaxWidth().pressable(onClick)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(c.surfaceInset), contentAlignment = Alignment.Center) {
                    GcIcon(GcIconKind.Receipt, tint = c.accent, size = 18.dp)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(receiptTitle(r.vendor, r.documentKind), maxLines = 1, style = GcTheme.type.heading, color = c.fg)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A missing date shows a fixed placeholder text instead.
                        Text(r.date?.let { formatIsoDate(it) } ?: "Без дати", style = GcTheme.type.caption, color = c.fgSubtle)
                        // The kind label follows the date only for receipts that have a vendor and
                        // a known kind.
                        if (!r.vendor.isNullOrBlank() && r.documentKind != "unknown") {
                            Text("· ${receiptKindLabel(r.documentKind)}", maxLines = 1, style = GcTheme.type.caption, color = c.fgSubtle)
                        }
                    }
                    r.summary?.let { Text(it, maxLines = 1, style = GcTheme.type.caption, color = c.fgFaint) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                // Amounts of receipts that are not expenses are drawn in the subtler colour.
                Text("${fmtMoney(r.total)} ${curSymbol(r.currency)}",
                    style = GcTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                    color = if (r.isExpense) c.fg else c.fgSubtle)
                // Exactly one badge is shown, in this order of precedence: a likely duplicate
                // still awaiting review, then a non-expense, then the verification status.
                if (r.possibleDuplicateOf != null && r.verification.needsReview) {
                    GcBadge("Схоже на дубль", tone = GcTone.Warning)
                } else if (!r.isExpense) {
                    GcBadge("Не витрата", tone = GcTone.Neutral)
                } else {
                    ReceiptStatusBadge(r.verification)
                }
            }
        }
    }
}

@Composable
internal fun LiveMessageInline(icon: GcIconKind, title: String, subtitle: String) {
    // A centred card with the icon in a tinted circle above a title and subtitle; the screen uses
    // it for the empty list.
    val c = GcTheme.colors
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = GcSpace.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        ) {
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(c.surfaceInset),
                contentAlignment = Alignment.Center,
            ) { GcIcon(icon, tint = c.accent, size = 24.dp) }
            Text(title, style = GcTheme.type.heading, color = c.fg, textAlign = TextAlign.Center)
            Text(subtitle, style = GcTheme.type.caption, color = c.fgSubtle, textAlign = TextAlign.Center)
        }
    }
}

// Animates from 0 to 1 after a delay that grows with the item's index.
@Composable
internal fun staggerAlpha(index: Int): Float {
    var shown by remember { mutableStateOf(false) }
    // The delay grows by 40 ms per index, so index 5 waits 200 ms. Keyed on Unit, the effect runs
    // once per entry into composition, so a later index change does not delay again, and shown
    // never returns to false.
    LaunchedEffect(Unit) { delay((index * 40).toLong()); shown = true }
    val p by animateFloatAsState(
        if (shown) 1f else 0f,
        animationSpec = GcMotion.standard(), label = "stagger",
    )
    return p
}

/**
 * Pairs with staggerAlpha. As p goes from 0 to 1, the content fades in and rises 12 px; at p = 0.5
 * it is half transparent and 6 px low.
 */
internal fun Modifier.rise(p: Float): Modifier = graphicsLayer {
    alpha = p
    translationY = (1f - p) * 12f
}

/** Tweens a Double toward [target] and returns the current animated value for display. */
@Composable
internal fun animatedNumber(target: Double): Double {
    // Starts at 0 the first time, so the value counts up on first show. A later target restarts
    // the effect, which cancels the running tween and animates on from the current value.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(target) { anim.animateTo(target.toFloat(), GcMotion.gentle()) }
    return anim.value.toDouble()
}

@Composable
internal fun animatedInt(target: Int): Int {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(target) { anim.animateTo(target.toFloat(), GcMotion.gentle()) }
    // toInt truncates, so a tween partway between 2 and 3 shows 2. The exact target shows once
    // animateTo completes.
    return anim.value.toInt()
}

@Composable
private fun ReceiptsSkeleton(modifier: Modifier = Modifier) {
    // A loading placeholder with two sections of three rows each, using fixed placeholder texts
    // and shimmer boxes rather than any loaded data.
    GcScreen(
        modifier = modifier,
    ) {
        GcSection(title = "Period") {
            GcCard {
                GcListGroup(
                    separators = { ShimmerBox(Modifier.fillMaxWidth(0.6f).height(16.dp)) },
                ) {
                    repeat(3) {
                        GcListRow(
                            title = "Loading vendor",
                            subtitle = "Loading category",
                            trailing = { ShimmerBox(Modifier.width(64.dp).height(14.dp)) },
                        )
                    }
                }
            }
        }
        GcSection(title = "Recent") {
            GcCard {
                GcListGroup(
                    separators = { ShimmerBox(Modifier.fillMaxWidth(0.6f).height(16.dp)) },
                ) {
                    repeat(3) {
                        GcListRow(
                            leading = { ShimmerBox(Modifier.size(8.dp)) },
                            title = "Loading vendor",
                            subtitle = "Loading side  ·  Loading time",
                            trailing = { ShimmerBox(Modifier.width(64.dp).height(14.dp)) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Any value other than the two named ones, "all" included, lets every receipt through.
 */
internal fun receiptMatchesFilter(r: ReceiptDto, filter: String): Boolean = when (filter) {
    "needs_review" -> r.verification.needsReview
    "verified" -> r.verification.confirmed
    else -> true
}

/** Whether the recognised document is an Excel table, which is not opened in the document sheet. */
private fun isExcelDoc(documentKind: String): Boolean = documentKind == "spreadsheet"

/**
 * The notice shown instead of the document sheet after an Excel upload. [kind] is the picked file's
 * kind; a file that was not picked as Excel but read as a table gets a note saying so.
 */
private fun excelImportNotice(kind: String): String =
    if (kind == "excel") "Таблицю Excel збережено серед документів. Позиції з таблиць не розпізнаються як чек."
    else "Файл прочитано як таблицю Excel і збережено серед документів без розпізнавання."

/**
 * What a picked file is for the upload: "image", "pdf", "excel" or "other", from its MIME type,
 * else from its filename's extension (pickers often report a generic type for documents).
 */
private val PickedFile.kind: String
    get() {
        // substringAfterLast with an empty default gives an empty extension for names without a
        // dot; lowercasing makes PDF and pdf match.
        val ext = filename.substringAfterLast('.', "").lowercase()
        // Checked in order: an image MIME type wins over any extension, then PDF, then Excel by
        // MIME substring or by xls/xlsx extension. For example, table.XLSX reported as
        // application/octet-stream is excel.
        return when {
            mime.startsWith("image/") -> "image"
            mime == "application/pdf" || ext == "pdf" -> "pdf"
            mime.contains("excel") || mime.contains("spreadsheetml") || ext == "xls" || ext == "xlsx" -> "excel"
            else -> "other"
        }
    }

/** Camera icon of the scan button, on the accent fill. */
@Composable
private fun scanIcon(c: GcColors) = GcIcon(GcIconKind.Camera, tint = c.fgOnAccent, size = 16.dp)

/** Upload icon of the gallery button. */
@Composable
private fun uploadIcon(c: GcColors) = GcIcon(GcIconKind.Upload, tint = c.fg, size = 16.dp)

/**
 * Spend over time: [points] (day, amount) joined by a line in their order, scaled so the largest
 * amount, labelled above in [currency], reaches the top. The first and last days label the bottom.
 * A single point is drawn as a dot in the middle; no points leave only the baseline.
 */
@Composable
private fun LiveLineChart(points: List<Pair<String?, Double>>, modifier: Modifier, currency: String) {
    val c = GcTheme.colors
    // A zero or negative top would divide by zero or flip the line, so it counts as 1.
    val top = points.maxOfOrNull { it.second }?.takeIf { it > 0 } ?: 1.0
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The label shows the scaling maximum, which is 1 when no amount is positive.
        Text("${fmtMoney(top)} ${curSymbol(currency)}", style = GcTheme.type.caption, color = c.fgFaint)
        Canvas(Modifier.fillMaxWidth().weight(1f)) {
            // A 4 dp inset on every side keeps the line and the dots inside the canvas.
            val pad = 4.dp.toPx()
            val w = size.width - 2 * pad
            val h = size.height - 2 * pad
            // x spreads the points evenly over the inner width, or centres a lone point; y places
            // each amount as a fraction of top, measured up from the bottom inset. Three points
            // over w = 200 sit at pad, pad + 100 and pad + 200. An amount of 50 with top = 200 and
            // h = 160 lands at pad + 120.
            fun at(i: Int, v: Double) = Offset(
                pad + if (points.size < 2) w / 2 else i * w / (points.size - 1),
                pad + h - (v / top).toFloat() * h,
            )
            // The baseline sits at the y of a zero amount.
            drawLine(c.line, Offset(0f, size.height - pad), Offset(size.width, size.height - pad), 1.dp.toPx())
            val line = Path()
            // The first point starts the path and the rest extend it, so a single point leaves a
            // path with no segment and only its dot shows.
            points.forEachIndexed { i, (_, v) -> at(i, v).let { if (i == 0) line.moveTo(it.x, it.y) else line.lineTo(it.x, it.y) } }
            drawPath(line, c.accent, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // The dots are drawn after the line, so they sit on top of it.
            points.forEachIndexed { i, (_, v) -> drawCircle(c.accent, 3.dp.toPx(), at(i, v)) }
        }
        // No points means no date labels; a single point shows one label at the start.
        if (points.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(formatIsoDate(points.first().first), style = GcTheme.type.caption, color = c.fgFaint)
                if (points.size > 1) Text(formatIsoDate(points.last().first), style = GcTheme.type.caption, color = c.fgFaint)
            }
        }
    }
}
