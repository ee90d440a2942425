/*
 * Renders the service log, cost-sharing and share-link screens, plus the cards and controls they
 * share. The service log keeps a one-or-all-vehicles flag above a key block, so flipping it
 * rebuilds the load lambda and restarts the loader, which fetches, merges and sorts entries before
 * the content draws them. The shares screen gets its list through the loader too; each join,
 * comment, cancel, create or revoke action launches the API call and then asks the loader to
 * reload, in that order. SegmentedRow measures each segment after layout and slides a pill to the
 * selected one, and BalanceMeter draws a clamped, animated fill.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcScreen
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.ServiceLogDto
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.drarolix.core.model.ShareDto
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcTone
import androidx.compose.material3.CircularProgressIndicator
import com.drarolix.core.model.InboundDto
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.clickableNoRipple

@Composable
fun LiveServiceLog(api: GcApi, modifier: Modifier = Modifier) {
    // Held outside the key block so the chosen scope survives the restart that the key triggers
    // when this value changes.
    var allVehicles by remember { mutableStateOf(false) }
    // Switching between one vehicle and all vehicles restarts the loader.
    key(allVehicles) {
        // Keyed only on api; the surrounding key block discards this lambda when the scope flips,
        // so a new one is built and handed to a fresh loader.
        val load = remember(api) {
            suspend {
                // On the all-vehicles path, serviceLog is called once per active vehicle, one
                // after another, and the lists are joined in vehicle order before the sort.
                val all = if (allVehicles) {
                    // A failed vehicle list or log reaches the loader, as on the single-vehicle
                    // path.
                    api.vehicles().filter { it.isActiveStatus() }
                        .flatMap { vehicle -> api.serviceLog(vehicle.id) }
                } else {
                    // With no active vehicle the result is an empty list, so the content shows the
                    // empty card rather than reaching the loader as a failure.
                    api.activeVehicle()?.let { vehicle -> api.serviceLog(vehicle.id) } ?: emptyList()
                }
                // Newest first; the sort is stable, so entries with equal performedAt keep their
                // vehicle order, e.g. keys 3, 1, 3 become 3, 3, 1 with both 3s in their original
                // order.
                all.sortedByDescending { it.performedAt }
            }
        }
        // The loader's reload callback is ignored here; a new load comes only from the key
        // changing.
        LiveLoader(loadingLabel = "Завантажуємо журнал…", load = load, modifier = modifier) { entries, _ ->
            GcScreen {
                // The callback writes allVehicles in LiveServiceLog, which changes the key and
                // starts a new load for the other scope.
                LiveServiceLogContent(
                    entries = entries,
                    allVehicles = allVehicles,
                    onAllVehiclesChange = { allVehicles = it },
                )
            }
        }
    }
}

/**
 * The service log: a switch between the active car and all active cars over the entries in the
 * order given, or an empty card when there are none.
 */
@Composable
private fun LiveServiceLogContent(
    entries: List<ServiceLogDto>,
    allVehicles: Boolean,
    onAllVehiclesChange: (Boolean) -> Unit,
) {
    // The column scrolls as a whole rather than lazily, so every card is composed at once; the
    // extra 120.dp is added below the xl padding.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GcSpace.xl).padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(GcSpace.md),
    ) {
        LiveHeader("ЖУРНАЛ", "Сервіс", "Роботи й витрати на обслуговування.")
        // The segment keys map onto the boolean: only "all" turns the all-vehicles scope on, and
        // any other key means the active vehicle.
        SegmentedRow(
            listOf("one" to "Це авто", "all" to "Усі авто"),
            if (allVehicles) "all" else "one",
        ) { onAllVehiclesChange(it == "all") }
        if (entries.isEmpty()) {
            EmptyCard(GcIconKind.Wrench, "Записів поки немає", "Акти СТО й рахунки за запчастини з'являться тут.")
        } else {
            // Each card gets its index, so staggerReveal receives a different position for each
            // entry.
            entries.forEachIndexed { i, e -> ServiceCard(e, Modifier.staggerReveal(i)) }
        }
    }
}

/**
 * One row per entry: an icon circle with title, date and optional odometer on the left, and the
 * cost on the right only when it is present.
 */
@Composable
private fun ServiceCard(dto: ServiceLogDto, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    GcCardElevated(modifier = modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.md), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(c.surfaceInset), contentAlignment = Alignment.Center) {
                    GcIcon(GcIconKind.Wrench, tint = c.accent, size = 18.dp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Known service kinds get a localized label through serviceLabel; other titles
                    // show as given, cut to one line.
                    Text(serviceLabel(dto.title), style = GcTheme.type.heading, color = c.fg, maxLines = 1)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(formatIsoDate(dto.date), style = GcTheme.type.caption, color = c.fgSubtle)
                        // The odometer is formatted with the money formatter as a plain number
                        // followed by km, and is left out entirely when null.
                        dto.odometerKm?.let { Text("· ${fmtMoney(it.toDouble())} км", style = GcTheme.type.caption, color = c.fgSubtle) }
                    }
                }
            }
            dto.cost?.let {
                // A null cost hides the whole amount, currency symbol included.
                Text("${fmtMoney(it)} ${curSymbol(dto.currency)}", style = GcTheme.type.body.copy(fontWeight = FontWeight.SemiBold), color = c.fg)
            }
        }
    }
}

// Service label lookup and the shares screen that loads and displays shares from the API.
private fun serviceLabel(t: String): String {
    // Matching ignores case, but an unmatched title is returned with its original case, e.g. "OIL"
    // maps to the oil-change label while "Battery" stays "Battery"; "tires" and "tyres" share one
    // label.
    return when (t.lowercase()) { "oil", "oil_change" -> "Заміна оливи"; "tires","tyres"->"Шини"; "brakes"->"Гальма"; "filter", "filters"->"Фільтри"; "inspection"->"Діагностика"; "timing_belt"->"Ремінь ГРМ"; else -> t }
}

/**
 * The loader fetches api.shares() and hands its reload callback to every action below; each action
 * awaits its API call and then reloads, so if the call throws, the reload is skipped.
 */
@Composable fun LiveShares(api: GcApi, modifier: Modifier=Modifier) { LiveLoader("Завантажуємо шерінги…", { api.shares() }, modifier) { shares, reload -> GcScreen { Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GcSpace.xl).padding(bottom = 120.dp), verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) { val scope = rememberCoroutineScope(); Eyebrow("на що скинутись", "red", Modifier.padding(bottom=8.dp)); Display1("Шерінг")
        // The form fields are remembered inside AddForm's content, which is composed only while
        // the form is open, so closing and reopening it resets them to the default service text
        // and blanks. An amount that does not parse, such as "1500,5" with a comma or an empty
        // field, is sent as 0f.
        AddForm("+ Створити шер") { Field("Сервіс"); var svc by remember{mutableStateOf("ТО 30k")}; TextField(svc, { svc=it }); Field("Сума, UAH"); var amt by remember{mutableStateOf("")}; TextField(amt,{amt=it}); Field("Публічний коментар"); var msg by remember{mutableStateOf("")}; TextArea(msg,{msg=it}); Primary("Створити збір") { scope.launch { api.createShare(svc,amt.toFloatOrNull()?:0f,msg); reload() } } }
        // Each share gets two cards: the cost-sharing card and, below it, the share-link card for
        // the same item. A blank cost shows "?", a blank note falls back to a waiting line with
        // the owner, and the comment count appears only when there are comments.
        shares.forEach { s -> Column(Modifier.padding(vertical=4.dp)) { ShareCard(serviceLabel(s.serviceKind), s.cost.ifBlank{"?"}, s.shareNote.ifBlank { "чекає · ${s.owner}" }, s.status, s.progress, onJoin={ scope.launch { api.joinShare(s.id); reload() } }, onLeaveComment={ scope.launch { api.comment(s.id, it); reload() } }, onCancel={ scope.launch { api.cancelShare(s.id); reload() } }); if (s.comments.isNotEmpty()) Eyebrow("${s.comments.size} коментар(і)", "default", Modifier.padding(top=4.dp)); ShareCard(s, api, reload, Modifier.padding(top = 4.dp)) } }
   } } } }

/** Small caption over a block; the "red" [tone] draws it in the accent colour, any other muted. */
@Composable
private fun Eyebrow(text: String, tone: String, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // The tone is compared exactly and case-sensitively, so "default", or "Red" with a capital,
    // gives the muted colour.
    Text(text, modifier = modifier, color = if (tone == "red") c.accent else c.fgSubtle, style = GcTheme.type.label)
}

/** A form folded under [title]: tapping the title opens or closes the [content] below it. */
@Composable
private fun AddForm(title: String, content: @Composable () -> Unit) {
    // Starts closed; the flag lives only as long as AddForm stays in composition.
    var open by remember { mutableStateOf(false) }
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            Text(title, color = GcTheme.colors.accent, style = GcTheme.type.heading, modifier = Modifier.clickableNoRipple { open = !open })
            // Content leaves composition when closed, so any state it remembers is dropped.
            if (open) content()
        }
    }
}

/**
 * Card of one cost-sharing collection: [label], [cost] in UAH, the public [note], [status] and the
 * funded share [progress] (0..1). It can be joined while open and cancelled until it is; a comment
 * can be left at any time.
 */
@Composable
private fun ShareCard(
    label: String,
    cost: String,
    note: String,
    status: String,
    progress: Float,
    onJoin: () -> Unit,
    onLeaveComment: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val c = GcTheme.colors
    // Draft comment text is remembered by this card's position in composition and has no key of
    // its own.
    var comment by remember { mutableStateOf("") }
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the cost text its natural width and lets the label and note
                // take the rest of the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(label, style = GcTheme.type.heading, color = c.fg, maxLines = 1)
                    Text(note, style = GcTheme.type.caption, color = c.fgSubtle)
                }
                Text("$cost ₴", style = GcTheme.type.body.copy(fontWeight = FontWeight.SemiBold), color = c.fg)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                // BalanceMeter clamps the value, so progress outside 0..1 still draws an empty or
                // full bar.
                BalanceMeter(progress, Modifier.weight(1f))
                // An unknown status is shown as its raw string with a neutral badge.
                when (status) {
                    "open" -> GcBadge("Збір триває", tone = GcTone.Info)
                    "funded" -> GcBadge("Зібрано", tone = GcTone.Success)
                    "cancelled" -> GcBadge("Скасовано", tone = GcTone.Neutral)
                    else -> GcBadge(status, tone = GcTone.Neutral)
                }
            }
            // Cancel appears for every status except "cancelled", and Join only for "open":
            // "funded" gets Cancel alone, and an unknown status such as "closed" also gets Cancel
            // alone.
            if (status != "cancelled") {
                Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.Top) {
                    if (status == "open") ShareAction("Долучитися", GcIconKind.Plus, onJoin)
                    ShareAction("Скасувати", GcIconKind.Close, onCancel)
                }
            }
            // The comment field is shown whatever the status, including for cancelled shares.
            TextField(comment, { comment = it })
            // A blank comment is not sent; a sent one clears the field.
            ShareAction("Коментувати", GcIconKind.Message) {
                if (comment.isNotBlank()) {
                    // The text is trimmed before sending, so "  hi " is sent as "hi".
                    onLeaveComment(comment.trim())
                    comment = ""
                }
            }
        }
    }
}

// Card for one share link: title, token tail or creation date, status badge, and copy/revoke actions.
@Composable
fun ShareCard(s: ShareDto, api: GcApi, onReload: () -> Unit, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // The scope is tied to this card; if the card leaves composition while a revoke is in flight,
    // that coroutine is cancelled and onReload does not run.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Keyed on the share id, so the copied state resets when the card shows another share;
    // otherwise it stays true for the card's lifetime, with no timeout.
    var copied by remember(s.id) { mutableStateOf(false) }
    // Built from the token on every composition and used only by the copy action.
    val clipboardText = "https://app.linkhost.example/share/${s.token}"
    GcCardElevated(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape).background(c.surfaceInset),
                        contentAlignment = Alignment.Center,
                    ) {
                        GcIcon(GcIconKind.Share, tint = if (s.active) c.accent else c.fgSubtle, size = 17.dp)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(s.title, style = GcTheme.type.heading, color = c.fg, maxLines = 1)
                        Text(
                            text = if (s.token.isNotBlank()) "…/${s.token.takeLast(8)}" else formatIsoDate(s.createdAt),
                            style = GcTheme.type.mono,
                            color = c.fgFaint,
                        )
                    }
                }
                // The badge picks one of two fixed labels and tones from the active flag alone.
                if (s.active) {
                    GcBadge("\u0410\u043a\u0442\u0438\u0432\u043d\u0435", tone = GcTone.Success)
                } else {
                    GcBadge("\u0412\u0456\u0434\u043a\u043b\u0438\u043a\u0430\u043d\u043e", tone = GcTone.Neutral)
                }
            }
            // Only active links get actions; an inactive one shows its badge and no buttons.
            if (s.active) {
                Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.Top) {
                    ShareAction(
                        label = if (copied) "\u0421\u043a\u043e\u043f\u0456\u0439\u043e\u0432\u0430\u043d\u043e" else "\u041a\u043e\u043f\u0456\u044e\u0432\u0430\u0442\u0438",
                        icon = if (copied) GcIconKind.CheckCircle else GcIconKind.Share,
                    ) {
                        // The clipboard is written right away, and the flag then switches the
                        // button to its copied label and check icon.
                        clipboard.setText(AnnotatedString(clipboardText))
                        copied = true
                    }
                    ShareAction("\u0412\u0456\u0434\u043a\u043b\u0438\u043a\u0430\u0442\u0438", GcIconKind.Close) {
                        // Revoke and reload run in sequence in one coroutine, so the list
                        // refetches only after the revoke call returns.
                        scope.launch {
                            api.revokeShare(s.id)
                            onReload()
                        }
                    }
                }
            }
        }
    }
}

/** A small action of a share card: [icon] and [label], as a ghost button. */
@Composable
private fun ShareAction(label: String, icon: GcIconKind, onClick: () -> Unit) {
    // The icon fills the button's trailing slot, tinted muted at 14.dp.
    GcButton(label, onClick, variant = GcButtonVariant.Ghost) { GcIcon(icon, tint = GcTheme.colors.fgMuted, size = 14.dp) }
}

// Draws one inbound entry as a card with an icon, a subject, a date, a preview and a source.
@Composable
fun InboundCard(dto: InboundDto, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // Unread-like statuses get the accent styling.
    val dangerish = dto.status.lowercase() in setOf("new", "unread", "pending")
    GcCardElevated(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Box(
                Modifier.size(38.dp).clip(CircleShape).background(if (dangerish) c.accentSoft else c.surfaceInset),
                contentAlignment = Alignment.Center,
            ) { GcIcon(GcIconKind.Inbound, tint = if (dangerish) c.accent else c.fgSubtle, size = 17.dp) }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // The subject is cut to one line, with the date pushed to the right edge of
                    // the same row.
                    Text(dto.subject, color = if (dangerish) c.fg else c.fgMuted, maxLines = 1, style = GcTheme.type.heading)
                    Text(formatIsoDate(dto.createdAt), color = c.fgFaint, style = GcTheme.type.caption)
                }
                // The preview is hidden when blank and capped at two lines.
                if (dto.preview.isNotBlank()) Text(dto.preview, color = c.fgMuted, maxLines = 2, style = GcTheme.type.caption)
                // The source line appears only when the source is non-null.
                dto.source?.let { Text(it, color = c.fgSubtle, style = GcTheme.type.caption) }
            }
        }
    }
}

/* ===== shared helpers ===== */

@Composable
private fun InlineRefreshProgress() {
    // Right-aligned small spinner and caption, with a thin gap below, for a refresh shown above
    // existing content.
    Box(Modifier.fillMaxWidth().padding(bottom = GcSpace.xs), contentAlignment = Alignment.CenterEnd) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = GcTheme.colors.fgSubtle)
            Text("Refreshing…", color = GcTheme.colors.fgSubtle, style = GcTheme.type.caption)
        }
    }
}

@Composable
private fun EmptyMini(message: String) {
    // Centered caption with vertical padding, for an empty state inside a block.
    Text(
        message, color = GcTheme.colors.fgSubtle, style = GcTheme.type.caption,
        modifier = Modifier.fillMaxWidth().padding(vertical = GcSpace.sm),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/**
 * Divides by 1024³ = 1,073,741,824, so 2,147,483,648 bytes gives 2.0; null stays null.
 */
private fun bytesToGb(bytes: Long?): Double? = bytes?.let { it.toDouble() / (1024.0 * 1024.0 * 1024.0) }

/** Segmented control with a sliding pill that moves between segments. */
@Composable
fun SegmentedRow(
    options: List<Pair<String, String>>,
    selected: String,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit
) {
    val c = GcTheme.colors
    val density = LocalDensity.current
    // Keyed on the joined option keys: a new key set rebuilds the list with one Rect.Zero per
    // option, while changed labels with the same keys keep the measured bounds.
    val boxes = remember(options.joinToString { it.first }) {
        mutableStateListOf<Rect>().apply { repeat(options.size) { add(Rect.Zero) } }
    }
    // An unknown selected key gives -1, which is raised to 0, so the pill sits under the first
    // segment.
    val selIdx = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    // getOrElse returns Rect.Zero if the index falls past the list, which hides the pill below.
    val pill = boxes.getOrElse(selIdx) { Rect.Zero }
    // The bounds are in pixels and are converted to dp for offset and size, then animated.
    val targetX = with(density) { pill.left.toDp() }
    val targetW = with(density) { pill.width.toDp() }
    val x by animateDpAsState(targetX, GcMotion.gentle(), label = "segX")
    val w by animateDpAsState(targetW, GcMotion.gentle(), label = "segW")
    // The height is not animated; it takes the measured segment height directly.
    val pillH = with(density) { pill.height.toDp() }

    Box(modifier = modifier) {
        // Sliding pill behind, positioned by measured segment bounds.
        if (pill.width > 0f) {
            Box(
                Modifier
                    .offset(x = x)
                    .size(width = w, height = pillH)
                    .clip(GcRadius.pill)
                    .background(c.accentSoft)
                    .border(1.dp, c.lineAccent, GcRadius.pill)
            )
        }
        // The row is drawn after the pill, so segment text sits on top of it.
        Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.Top) {
            options.forEachIndexed { i, (key, label) ->
                val active = key == selected
                // Each segment animates its own text colour toward accent or muted.
                val fg by animateColorAsState(
                    if (active) c.accent else c.fgMuted, GcMotion.snappy(), label = "segFg"
                )
                Box(
                    Modifier
                        .onGloballyPositioned { coords ->
                            val b = coords.boundsInParent()
                            // Writing to the snapshot list triggers recomposition, so it is
                            // written only when the bounds actually change, not on every layout
                            // pass.
                            if (boxes[i] != b) boxes[i] = b
                        }
                        .clip(GcRadius.pill)
                        .pressable({ onSelect(key) }, min = 0.94f)
                        .padding(horizontal = 13.dp, vertical = 7.dp)
                ) {
                    Text(label, color = fg, style = GcTheme.type.caption)
                }
            }
        }
    }
}

@Composable
fun BalanceMeter(value: Float, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // The value is clamped before animating, e.g. 1.3 fills fully and -0.2 leaves the bar empty;
    // later changes ease toward the new ratio.
    val animatedRatio by animateFloatAsState(
        targetValue = value.coerceIn(0f, 1f),
        animationSpec = GcMotion.gentle(),
        label = "balanceMeterRatio"
    )
    Box(
        modifier = modifier
            .height(10.dp)
            .clip(GcRadius.pill)
            .background(c.recess)
    ) {
        // The fill width is the animated fraction of the track, with a left-to-right gradient from
        // 60%-alpha accent through accent to the bright accent.
        Box(
            Modifier
                .fillMaxWidth(animatedRatio)
                .height(10.dp)
                .clip(GcRadius.pill)
                .background(
                    Brush.horizontalGradient(
                        listOf(c.accent.copy(alpha = 0.6f), c.accent, c.accentBright)
                    )
                )
        )
    }
}

@Composable
private fun EmptyCard(icon: GcIconKind, title: String, subtitle: String) {
    val c = GcTheme.colors
    // Index 0 is passed to staggerReveal because the empty card stands alone in its list.
    GcCardElevated(Modifier.fillMaxWidth().staggerReveal(0)) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = GcSpace.md),
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(c.surfaceInset),
                contentAlignment = Alignment.Center
            ) { GcIcon(icon, tint = c.fgSubtle, size = 24.dp) }
            Text(title, color = c.fg, style = GcTheme.type.heading,
                textAlign = TextAlign.Center)
            Text(subtitle, color = c.fgSubtle, style = GcTheme.type.caption,
                textAlign = TextAlign.Center)
        }
    }
}

/** Shimmering placeholder box. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier, shape: RoundedCornerShape = GcRadius.sm) {
    val c = GcTheme.colors
    val inf = rememberInfiniteTransition(label = "shimmer")
    // Alpha runs from 0.4 to 1 over 900 ms and back again, so one full pulse takes 1.8 s.
    val alpha by inf.animateFloat(
        0.4f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alpha",
    )
    // Clipping before the background makes the pulsing fill follow the given shape.
    Box(modifier.clip(shape).background(c.surfaceInset.copy(alpha = alpha)))
}
