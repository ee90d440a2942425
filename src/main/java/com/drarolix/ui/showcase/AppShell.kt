/*
 * Stacks four layers in one Box, from bottom to top: the open screen, the deck's panel, the dock
 * and the paywall. Because later children draw on top, the order of the layers matters. The route
 * survives configuration changes, while the composer's question lives only in memory. All
 * navigation goes through navigate, which also closes the deck. DeckPanel keeps itself composed
 * until its closing animation ends. DeckGrid places tiles at absolute cell offsets that
 * detectReorderDrag shifts during a drag. The recompose helpers call ShellScreen and AppShell with
 * an explicit Composer.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.drarolix.core.GcSession
import com.drarolix.core.net.GcApi
import com.drarolix.core.obd.CanTapScanner
import com.drarolix.ui.audio.AudioPlayerFactory
import com.drarolix.ui.auth.AuthBridge
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcEmptyState
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.deck.DeckCatalog
import com.drarolix.ui.deck.DeckComposer
import com.drarolix.ui.deck.DeckDest
import com.drarolix.ui.deck.DeckDock
import com.drarolix.ui.deck.DeckState
import com.drarolix.ui.deck.DeckStore
import com.drarolix.ui.deck.detectReorderDrag
import com.drarolix.ui.deck.playPanelClose
import com.drarolix.ui.deck.playPanelOpen
import com.drarolix.ui.deck.rememberDeckState
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.receipts.ReceiptScanner
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import com.drarolix.ui.voice.VoiceRecorder
import kotlin.math.roundToInt

/**
 * The signed-in app: the open destination ([ShellScreen]) under the deck. The dock shows the
 * pinned destinations; its core opens the deck's panel with the composer, whose question goes to
 * the assistant, and the grid of every visible destination, which edit mode lets the user reorder
 * by dragging, pin to the dock and hide. The layout is kept in [deckStore]. A paywall the session
 * raises (a 402) covers everything until dismissed.
 */
@Composable
fun AppShell(
    api: GcApi,
    userName: String?,
    onSignOut: () -> Unit,
    obdContent: @Composable () -> Unit,
    obdScannerFactory: () -> CanTapScanner,
    deckStore: DeckStore,
    authBridge: AuthBridge,
    voiceRecorder: VoiceRecorder,
    receiptScanner: ReceiptScanner,
    platformServices: PlatformServices,
    prefs: AppPrefs,
    audioFactory: AudioPlayerFactory,
    session: GcSession,
    modifier: Modifier = Modifier,
) {
    // deck holds the open and editing flags, the pins, the hidden set and the grid order, and is
    // backed by deckStore.
    val deck = rememberDeckState(deckStore)
    // The app opens on the first pinned destination.
    var route by rememberSaveable { mutableStateOf(deck.dockPins.first()) }
    // Held with remember rather than rememberSaveable, so a configuration change clears the
    // question but keeps the route.
    var question by remember { mutableStateOf("") }
    // null means there is no paywall; a message makes it show.
    val paywall by session.paywall.collectAsState()
    // Every way of opening a destination goes through here, so choosing a tile or a dock item, or
    // asking a question, also closes the deck.
    val navigate: (String) -> Unit = { route = it; deck.open = false }

    Box(modifier.fillMaxSize()) {
        // These arguments are positional and must follow ShellScreen's parameter order; the last
        // two lambdas are onNavigate and onQuestion.
        ShellScreen(
            route, api, question, onSignOut, obdContent, obdScannerFactory, authBridge, voiceRecorder,
            receiptScanner, platformServices, prefs, audioFactory, session, deck.open, navigate, { question = it },
        )
        // Stores the question, then switches to "assistant", whose screen receives it through
        // ShellScreen.
        DeckPanel(deck, userName, navigate, onAsk = { question = it; navigate("assistant") })
        // Pinned to the bottom centre, above the navigation bar.
        DeckDock(
            deck, route, navigate,
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = GcSpace.lg),
        )
        // Drawn last, so it sits above the dock and the panel. session::dismissPaywall is its only
        // way out.
        paywall?.let { Paywall(it, session::dismissPaywall) }
    }
}

/**
 * The destination [route] (a [DeckCatalog] id), dimmed while the deck's panel is open
 * ([deckOpen]). [onNavigate] opens another destination. [question] is the text the deck's composer
 * handed to the assistant; [onQuestion] replaces it (the assistant clears it once asked).
 */
@Composable
internal fun ShellScreen(
    route: String,
    api: GcApi,
    question: String,
    onSignOut: () -> Unit,
    obdContent: @Composable () -> Unit,
    obdScannerFactory: () -> CanTapScanner,
    authBridge: AuthBridge,
    voiceRecorder: VoiceRecorder,
    receiptScanner: ReceiptScanner,
    platformServices: PlatformServices,
    prefs: AppPrefs,
    audioFactory: AudioPlayerFactory,
    session: GcSession,
    deckOpen: Boolean,
    onNavigate: (String) -> Unit,
    onQuestion: (String) -> Unit,
) {
    // Animates between 0 (no dimming) and 0.6 as the deck opens and closes.
    val dim by animateFloatAsState(if (deckOpen) 0.6f else 0f, label = "shellDim")
    // An id the catalog does not know is used as the title just as it is.
    val title = DeckCatalog.byId(route)?.label ?: route
    // Draws the screen, then a black layer at alpha dim over it; at 0 the layer is invisible.
    // paneTitle lets accessibility services announce which destination is open.
    Box(Modifier.fillMaxSize().drawWithContent { drawContent(); drawRect(Color.Black, alpha = dim) }.semantics { paneTitle = title }) {
        // Any route not listed falls to Coming. Back from comfort or suspension always goes to
        // cockpit.
        when (route) {
            "cockpit" -> LiveCockpit(api, onNavigate)
            "garage" -> LiveGarage(api, platformServices)
            "assistant" -> LiveAssistant(api, question, onQuestion)
            "fuel" -> FuelScreen(api)
            "voice" -> LiveVoice(api, voiceRecorder, audioFactory)
            "receipts" -> LiveReceipts(api, receiptScanner, platformServices)
            "media" -> LiveMedia(api, platformServices)
            "search" -> LiveSearch(api)
            "notifications" -> LiveNotifications(api)
            "service" -> LiveServiceLog(api)
            "shares" -> LiveShares(api)
            "b2b" -> LiveB2b(api)
            "deadlines" -> LiveDeadlines(api)
            "obd" -> LiveObdHub(api, platformServices, obdContent)
            "comfort" -> LiveComfort(obdScannerFactory, prefs, onBack = { onNavigate("cockpit") })
            "suspension" -> LiveSuspension(obdScannerFactory, prefs, onBack = { onNavigate("cockpit") })
            "settings" -> LiveSettings(api, session, prefs, authBridge, onSignOut)
            else -> Coming(route)
        }
    }
}

/** A destination whose screen is not in the app yet. */
@Composable
private fun Coming(route: String) {
    // null for an id the catalog does not list; the fallbacks below cover that case.
    val dest = DeckCatalog.byId(route)
    GcScreen {
        // With no catalog entry it shows the Menu icon and the bare id as the title.
        GcEmptyState(
            dest?.icon ?: GcIconKind.Menu, dest?.label ?: route, "Цей розділ з'явиться згодом.",
            Modifier.padding(top = 120.dp),
        )
    }
}

/**
 * Height of one grid row. It sets each tile's height, the vertical offset of each row, and the
 * height of the grid box.
 */
private val CELL_H = 86.dp

/**
 * The panel the dock's core opens above the dock: [userName], the composer (its question goes
 * to [onAsk]) and the grid of the visible destinations ([onOpen] on a tap). In edit mode a tile is
 * dragged to a new place after a long press, and pinned or hidden with its two marks; the hidden
 * ones are listed to bring back. The panel grows in with [playPanelOpen] and shrinks away with
 * [playPanelClose]; a tap outside it closes the deck.
 */
@Composable
private fun DeckPanel(deck: DeckState, userName: String?, onOpen: (String) -> Unit, onAsk: (String) -> Unit) {
    // The scale animation and the shown flag live here; the open and editing flags belong to deck.
    val c = GcTheme.colors
    // Both scales start at 0.05, so the first opening grows from almost nothing.
    val sx = remember { Animatable(0.05f) }
    val sy = remember { Animatable(0.05f) }
    // Stays true through the closing animation after deck.open turns false, so the panel remains
    // visible while it shrinks.
    var shown by remember { mutableStateOf(false) }
    // Restarts whenever deck.open changes, and cancels an animation that is still running.
    LaunchedEffect(deck.open) {
        if (deck.open) {
            // Set before animating so the panel is in the composition while it grows.
            shown = true
            playPanelOpen(sx, sy)
        } else if (shown) {
            playPanelClose(sx, sy)
            shown = false
            // Once the panel is gone, edit mode is switched off, so the next opening starts
            // outside edit mode.
            deck.editing = false
        }
    }
    // Nothing is composed while the panel is hidden. The remembered draft below is therefore lost
    // on each close.
    if (!shown) return

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // A transparent layer behind the panel; a tap that reaches it closes the deck.
        Box(Modifier.matchParentSize().clickableNoRipple { deck.open = false })
        Column(
            Modifier
                .navigationBarsPadding()
                .padding(start = GcSpace.lg, end = GcSpace.lg, bottom = 104.dp, top = GcSpace.huge)
                .graphicsLayer {
                    scaleX = sx.value
                    scaleY = sy.value
                    transformOrigin = TransformOrigin(0.5f, 1f)
                }
                .clip(GcRadius.xl)
                .background(c.surfaceRaised)
                .border(1.dp, c.lineStrong, GcRadius.xl)
                // Taps on the panel itself stay in it instead of closing the deck.
                .pointerInput(Unit) { detectTapGestures { } }
                .semantics { paneTitle = "Усі розділи" }
                .verticalScroll(rememberScrollState())
                .padding(GcSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GcSpace.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(userName.orEmpty(), Modifier.weight(1f), color = c.fg, style = GcTheme.type.heading, maxLines = 1)
                // Its label switches between done and edit, and each tap flips editing.
                PillToggle(if (deck.editing) "Готово" else "Змінити", deck.editing, { deck.editing = !deck.editing })
            }
            // Local to the panel and reset every time the panel leaves the composition.
            var draft by remember { mutableStateOf("") }
            var focused by remember { mutableStateOf(false) }
            // out is true while the field is focused or holds text.
            DeckComposer(
                value = draft,
                onValueChange = { draft = it },
                out = focused || draft.isNotEmpty(),
                onFocusChange = { focused = it },
                onSend = { onAsk(draft.trim()); draft = "" },
                restWidth = 260.dp,
            )
            DeckGrid(deck, onOpen)
            // The hidden list appears only in edit mode and only when something is hidden; tapping
            // an entry calls toggleHidden to restore it.
            val hidden = deck.hiddenList
            if (deck.editing && hidden.isNotEmpty()) {
                SectionLabel("Приховані — торкнись, щоб повернути")
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    hidden.forEach { d -> PillToggle(d.label, false, { deck.toggleHidden(d.id) }) }
                }
            }
        }
    }
}

/**
 * The visible destinations in four columns. Every tile sits in one box at its cell's offset, so a
 * tile keeps its drag gesture while [detectReorderDrag] moves it to other cells.
 */
@Composable
private fun DeckGrid(deck: DeckState, onOpen: (String) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Four columns, each a quarter of the available width.
        val cellW = maxWidth / 4
        // Pixel sizes for working out offsets and dragging.
        val cellWpx = with(density) { cellW.toPx() }
        val cellHpx = with(density) { CELL_H.toPx() }
        // Shared with detectReorderDrag, which sets the dragged tile's id and how far it has
        // moved.
        val draggingId = remember { mutableStateOf<String?>(null) }
        val dragOffset = remember { mutableStateOf(Offset.Zero) }
        val tiles = deck.visibleGrid
        // (size + 3) / 4 rounds up to whole rows: 17 tiles take 5 rows, and 0 tiles give a height
        // of 0.
        Box(Modifier.fillMaxWidth().height(CELL_H * ((tiles.size + 3) / 4))) {
            // Keying by id keeps each tile's state and its drag handler with that tile while its
            // index changes under reordering.
            tiles.forEachIndexed { i, d ->
                key(d.id) {
                    val dragging = draggingId.value == d.id
                    DeckTile(
                        d,
                        pinned = deck.isPinned(d.id),
                        editing = deck.editing,
                        onOpen = { onOpen(d.id) },
                        onPin = { deck.togglePin(d.id) },
                        onHide = { deck.toggleHidden(d.id) },
                        modifier = Modifier
                            .offset {
                                // Only the tile being dragged adds the drag offset; the others
                                // stay at their cell.
                                val drag = if (dragging) dragOffset.value else Offset.Zero
                                // Example: index 5 lands in column 1, row 1, at (cellWpx,
                                // cellHpx). The offset is read while placing, so drag updates move
                                // the tile without recomposing it.
                                IntOffset(((i % 4) * cellWpx + drag.x).roundToInt(), ((i / 4) * cellHpx + drag.y).roundToInt())
                            }
                            .zIndex(if (dragging) 1f else 0f)
                            .size(cellW, CELL_H)
                            .then(
                                if (deck.editing) Modifier.pointerInput(d.id) {
                                    detectReorderDrag(d, draggingId, dragOffset, deck, cellWpx, cellHpx)
                                } else Modifier,
                            ),
                    )
                }
            }
        }
    }
}

/** One grid tile: icon and label; in edit mode the pin and hide marks in its top corners. */
@Composable
private fun DeckTile(
    dest: DeckDest,
    pinned: Boolean,
    editing: Boolean,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onHide: () -> Unit,
    modifier: Modifier,
) {
    val c = GcTheme.colors
    Box(modifier) {
        // In edit mode a tap does not open the destination, so rearranging never navigates.
        Column(
            Modifier.fillMaxSize().then(if (editing) Modifier else Modifier.clickableNoRipple(onOpen)).padding(top = GcSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Pinned tiles get the soft accent fill and an accent icon; the rest are muted.
            Box(
                Modifier.size(48.dp).clip(GcRadius.lg).background(if (pinned) c.accentSoft else c.surfaceInset),
                contentAlignment = Alignment.Center,
            ) { GcIcon(dest.icon, tint = if (pinned) c.accent else c.fgMuted, size = 21.dp) }
            Text(dest.label, color = c.fgMuted, style = GcTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        }
        if (editing) {
            // The star toggles the pin, and its description flips between unpin and pin for the
            // tile.
            TileMark(
                GcIconKind.Star, if (pinned) c.accent else c.fgFaint,
                if (pinned) "Відкріпити: ${dest.label}" else "Закріпити: ${dest.label}", onPin, Modifier.align(Alignment.TopStart),
            )
            // The close mark hides the tile, which then moves to the hidden list.
            TileMark(GcIconKind.Close, c.fgFaint, "Сховати: ${dest.label}", onHide, Modifier.align(Alignment.TopEnd))
        }
    }
}

/**
 * A 24-dp round button holding a small icon. label is its content description, since the icon
 * alone has none.
 */
@Composable
private fun TileMark(icon: GcIconKind, tint: Color, label: String, onClick: () -> Unit, modifier: Modifier) {
    Box(
        modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(GcTheme.colors.surfaceOverlay)
            .semantics { contentDescription = label }
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) { GcIcon(icon, tint = tint, size = 12.dp) }
}

/** The plan-limit [message] over a scrim that takes every tap, until [onDismiss]. */
@Composable
private fun Paywall(message: String, onDismiss: () -> Unit) {
    val c = GcTheme.colors
    // The scrim's tap detector takes every tap, so nothing underneath reacts and only the button
    // dismisses.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center,
    ) {
        // The card holds an icon, a title, the session's message and the dismiss button.
        GcCardElevated(Modifier.padding(GcSpace.xl), glow = true) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                GcIcon(GcIconKind.ShieldAlert, tint = c.accent, size = 28.dp)
                Text("Ліміт тарифу", color = c.fg, style = GcTheme.type.heading)
                Text(message, color = c.fgMuted, style = GcTheme.type.body, textAlign = TextAlign.Center)
                GcButton("Зрозуміло", onDismiss)
            }
        }
    }
}

/** Re-invokes [ShellScreen] in [composer]; the compiler's [changed] and [defaults] are not needed here. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun recomposeShellScreen(
    route: String, api: GcApi, question: String, onSignOut: () -> Unit, obdContent: (Composer, Int) -> Unit,
    obdScannerFactory: () -> Any?, authBridge: AuthBridge, voiceRecorder: VoiceRecorder, receiptScanner: ReceiptScanner,
    platformServices: PlatformServices, prefs: AppPrefs, audioFactory: AudioPlayerFactory, session: GcSession,
    deckOpen: Boolean, onNavigate: (Any?) -> Unit, onQuestion: (Any?) -> Unit, changed: Int, defaults: Int,
    composer: Composer, changedFlags: Int,
) {
    // Casts obdContent and obdScannerFactory back to the types ShellScreen takes. onNavigate and
    // onQuestion accept Any?, so they fit the String callbacks without a cast.
    val screen: @Composable () -> Unit = {
        ShellScreen(
            route, api, question, onSignOut, obdContent as @Composable () -> Unit, obdScannerFactory as () -> CanTapScanner,
            authBridge, voiceRecorder, receiptScanner, platformServices, prefs, audioFactory, session, deckOpen, onNavigate, onQuestion,
        )
    }
    (screen as (Composer, Int) -> Unit)(composer, changedFlags)
}

/** Re-invokes [AppShell] in [composer]; the compiler's [changed], [changed1] and [defaults] are not needed here. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun recomposeAppShell(
    api: GcApi, userName: String?, onSignOut: () -> Unit, obdContent: (Composer, Int) -> Unit, obdScannerFactory: () -> Any?,
    deckStore: DeckStore, authBridge: AuthBridge, voiceRecorder: VoiceRecorder, receiptScanner: ReceiptScanner,
    platformServices: PlatformServices, prefs: AppPrefs, audioFactory: AudioPlayerFactory, session: GcSession,
    modifier: Modifier, changed: Int, changed1: Int, defaults: Int, composer: Composer, changedFlags: Int,
) {
    // The same as the ShellScreen helper, but for AppShell, with deckStore and modifier passed
    // through.
    val shell: @Composable () -> Unit = {
        AppShell(
            api, userName, onSignOut, obdContent as @Composable () -> Unit, obdScannerFactory as () -> CanTapScanner, deckStore,
            authBridge, voiceRecorder, receiptScanner, platformServices, prefs, audioFactory, session, modifier,
        )
    }
    (shell as (Composer, Int) -> Unit)(composer, changedFlags)
}
