/*
 * Drives the cockpit screen from network data. One coroutine effect, keyed on a reload counter,
 * fetches everything, and its outcome becomes an error, loading or ready stage that an animated
 * swap renders. Retry and a vehicle pick both work by bumping that counter. Each bump cancels any
 * load in flight and starts a fresh one, which first clears the old data and error. The picker
 * dialog reads the roster and active label that the same effect stores. A press-to-shrink modifier
 * gives the chip and picker rows their feedback, while the loading and error views are standalone
 * layouts built from theme tokens.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.drarolix.core.model.Vehicle
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCard
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.launch

/**
 * Live cockpit: loads the active vehicle, the vehicle roster, maintenance, spending, deadlines,
 * OBD events and insights from [GcApi] and shows [CockpitScreen] once the data lands.
 *
 *  - **Shimmer skeletons** stand in while the data loads.
 *  - **Error → retry** names the problem and offers one clear path back.
 *  - **Vehicle switcher** — a floating chip opens a spring-in picker; picking a vehicle
 *    re-loads the whole cockpit, and "Додати авто" routes to the garage.
 */
@Composable
fun LiveCockpit(
    api: GcApi,
    /** Route callback; the switcher's "add car" action navigates to "garage". */
    onNavigate: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Result of the last successful load. It is null before the first load finishes and again
    // while a reload runs, and that null is what selects the loading stage.
    var data by remember { mutableStateOf<CockpitData?>(null) }
    // Message of a failed load. It is checked before data when the stage is chosen, so a non-null
    // error always wins.
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped to reload. Each new value restarts the effect below; for example, going from 0 to 1
    // on retry cancels the current load and runs a fresh one.
    var reloadKey by remember { mutableStateOf(0) }

    // The roster of active-status vehicles + the active vehicle's label (null when there is none).
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    // Label of the active vehicle, or null when there is no active vehicle or it has no label; the
    // floating chip is hidden while this is null.
    var activeLabel by remember { mutableStateOf<String?>(null) }
    // Set by the chip. Every dialog callback clears it before running its own action.
    var showSwitcher by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(reloadKey) {
        // Both fields are cleared first, so a reload always shows skeletons rather than the
        // previous cockpit or error.
        error = null
        data = null
        try {
            // Unlike every fetch below, this one is not wrapped in runCatching, so its failure
            // skips the rest of the block and lands in the catch as the error screen.
            val vehicle = api.activeVehicle()
            // The roster powers the switcher; non-fatal — a failure just leaves the roster empty.
            vehicles = runCatching { api.vehicles().filter { it.isActiveStatus() } }.getOrDefault(emptyList())
            activeLabel = vehicle?.label
            // Each section fetch fails on its own: a failure yields null for that section, and the
            // cockpit is still built from the rest.
            val maintenance = runCatching { api.maintenance() }.getOrNull()
            val spending = runCatching { api.spending() }.getOrNull()
            // Deadlines and OBD events need a vehicle id. With no active vehicle they are never
            // requested and become empty lists, and a failed request also becomes an empty list.
            val timeline = vehicle?.let { runCatching { api.deadlines(it.id) }.getOrNull() }.orEmpty()
            val obd = vehicle?.let { runCatching { api.obdEvents(it.id) }.getOrNull() }.orEmpty()
            // The getOrNull().orEmpty() pair turns a failed insights call into an empty list
            // rather than null.
            val insights = runCatching { api.insights() }.getOrNull().orEmpty()
            // Written last, so data only turns non-null once every fetch above has settled.
            data = cockpitDataFrom(vehicle, maintenance, spending, timeline, obd, insights)
        } catch (e: Throwable) {
            // A throwable without a message falls back to a fixed generic text, so the error stage
            // always has a subtitle to show.
            error = e.message ?: "Не вдалося завантажити дані"
        }
    }

    // Rendered outside AnimatedContent, so the dialog does not take part in the stage swap.
    if (showSwitcher) {
        VehicleSwitchDialog(
            vehicles = vehicles,
            activeLabel = activeLabel,
            // Picking a car makes it the active one and reloads the whole cockpit.
            onPick = { id ->
                showSwitcher = false
                scope.launch {
                    // Only a successful switch bumps reloadKey. If setActiveVehicle fails, the
                    // dialog is already closed and the current cockpit stays as it was.
                    runCatching { api.setActiveVehicle(id) }.onSuccess { reloadKey++ }
                }
            },
            onAdd = { showSwitcher = false; onNavigate("garage") },
            onDismiss = { showSwitcher = false },
        )
    }

    // A routed swap: the full-size states settle with a gentle crossfade + lift, and the ready
    // state carries the floating vehicle-switcher chip over the cockpit.
    val stage = when {
        // Error is tested first because after a failure data is also null, and that null would
        // otherwise select Loading.
        error != null -> CockpitStage.Error(error!!)
        data == null -> CockpitStage.Loading
        else -> CockpitStage.Ready(data!!, activeLabel)
    }
    // The incoming stage fades in while rising from one sixteenth of its height (for example 48 px
    // for a 768 px tall stage), while the outgoing stage fades out.
    AnimatedContent(
        targetState = stage,
        modifier = modifier.fillMaxSize(),
        transitionSpec = {
            fadeIn(GcMotion.gentle()) + slideInVertically(GcMotion.offset()) { h -> h / 16 } togetherWith
                fadeOut(GcMotion.fade())
        },
        label = "cockpitStage",
    ) { st ->
        when (st) {
            // A named ring — never a bare error string.
            is CockpitStage.Error -> CockpitMessage(
                icon = GcIconKind.ShieldAlert,
                title = "Не вдалося завантажити",
                subtitle = st.message,
                actionLabel = "Спробувати ще",
                onAction = { reloadKey++ },
                modifier = Modifier.fillMaxSize(),
            )
            // Skeletons that mirror the real layout, shimmering while the data lands.
            CockpitStage.Loading -> CockpitLoading(Modifier.fillMaxSize())
            // The live cockpit, with a floating vehicle-switcher chip pinned over it.
            is CockpitStage.Ready -> Box(Modifier.fillMaxSize()) {
                // The chip is placed after the screen inside the Box, so it draws above the
                // cockpit at the top-end corner.
                CockpitScreen(st.data, Modifier.fillMaxSize())
                // Uses the label captured when the Ready stage was built, so the chip appears only
                // when that label is non-null.
                if (st.label != null) {
                    val c = GcTheme.colors
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = GcSpace.xl, end = GcSpace.xl)
                            .clip(GcRadius.pill)
                            .background(c.surfaceRaised.copy(alpha = 0.92f))
                            .border(1.dp, c.line, GcRadius.pill)
                            .clickableScale { showSwitcher = true }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        GcIcon(GcIconKind.Car, tint = c.accent, size = 13.dp)
                        Text(st.label, color = c.fg, maxLines = 1, style = GcTheme.type.caption)
                    }
                }
            }
        }
    }
}

/** A "pressable" — scales down gently on press via the shared snappy spec. */
@Composable
private fun Modifier.clickableScale(pressScale: Float = 0.96f, onClick: () -> Unit): Modifier {
    // Remembered per call site, so each pressable element tracks its own presses.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Animates toward pressScale while held and back to 1 on release. With the default of 0.96,
    // the element shrinks by 4%.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressScale else 1f,
        animationSpec = GcMotion.snappy(),
        label = "pressScale",
    )
    // The layer scales only what follows it in the modifier chain. In the chip, clip, background
    // and border come earlier and keep their size, while the padding and content scale. Passing
    // indication = null drops the default press ripple, so the scale is the only press feedback.
    return graphicsLayer { scaleX = scale; scaleY = scale }.clickable(interactionSource = source, indication = null, onClick = onClick)
}

/**
 * Spring-in car picker. Lists the given vehicles as tappable rows — the active one is
 * highlighted in the accent colours — plus a ghost button into the garage ("Додати авто").
 */
@Composable
internal fun VehicleSwitchDialog(
    vehicles: List<Vehicle>,
    activeLabel: String?,
    onPick: (String) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = GcTheme.colors
    Dialog(onDismissRequest = onDismiss) {
        // Starts false and is flipped after the first composition, so the animation below runs
        // from 0 to 1 instead of starting at rest.
        var shown by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { shown = true }
        val enter by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = GcMotion.gentle(),
            label = "switcher",
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Alpha and scale follow the same progress value. Scale runs from 0.96 at
                    // enter = 0 to 1.0 at enter = 1; halfway, 0.5 gives 0.98.
                    alpha = enter
                    scaleX = 0.96f + 0.04f * enter
                    scaleY = 0.96f + 0.04f * enter
                }
                .clip(GcRadius.lg)
                .background(c.surface)
                .border(1.dp, c.line, GcRadius.lg)
                .padding(GcSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        ) {
            Text("Активне авто", color = c.fg, style = GcTheme.type.title)
            // The active row is found by comparing labels, not ids, so every vehicle whose label
            // equals activeLabel gets the accent colours and the check icon.
            vehicles.forEach { v ->
                val isActive = v.label == activeLabel
                // The colours animate rather than snap, so a change in which row matches fades
                // between the accent and plain palettes.
                val rowBg by animateColorAsState(if (isActive) c.accentSoft else c.surfaceInset, GcMotion.fade(), label = "rowBg")
                val rowBorder by animateColorAsState(if (isActive) c.lineAccent else c.line, GcMotion.fade(), label = "rowBorder")
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(GcRadius.md)
                        .background(rowBg)
                        .border(1.dp, rowBorder, GcRadius.md)
                        .clickableScale { onPick(v.id) }
                        .padding(horizontal = GcSpace.md, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(v.label, color = c.fg, maxLines = 1, style = GcTheme.type.body)
                        // Null parts are dropped before joining, so the separator appears only
                        // when both year and plate exist. A year of 2019 alone gives "2019", and
                        // neither part gives an empty caption.
                        val sub = listOfNotNull(v.year?.toString(), v.plate).joinToString(" · ")
                        Text(sub, color = c.fgSubtle, style = GcTheme.type.caption)
                    }
                    if (isActive) GcIcon(GcIconKind.CheckCircle, tint = c.accent, size = 16.dp)
                }
            }
            // A route into the full garage to add another car (the ghost is the secondary action).
            GcButton(
                text = "Додати авто",
                onClick = onAdd,
                modifier = Modifier.fillMaxWidth(),
                variant = GcButtonVariant.Ghost,
                leading = { GcIcon(GcIconKind.Car, tint = c.accent, size = 15.dp) },
            )
        }
    }
}

// ---- Loading: breathing skeletons mirroring the cockpit layout ----

@Composable
private fun CockpitLoading(modifier: Modifier = Modifier) {
    GcScreen(modifier) {
        // One shimmer value is created here and passed to every SkeletonBox in this layout.
        val shimmer = rememberShimmer()
        // Kicker + title placeholders.
        SkeletonBox(shimmer, width = 96.dp, height = 8.dp, shape = GcRadius.xs)
        Spacer(Modifier.height(6.dp))
        SkeletonBox(shimmer, width = 196.dp, height = 18.dp)
        Spacer(Modifier.height(GcSpace.xl))
        // Vehicle card.
        GcCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(GcSpace.lg)) {
            SkeletonBox(shimmer, width = 148.dp, height = 16.dp)
            Spacer(Modifier.height(10.dp))
            SkeletonBox(shimmer, width = 112.dp, height = 11.dp)
            Spacer(Modifier.height(GcSpace.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                // Each weighted box takes half the row, and a null width fills that half.
                Box(Modifier.weight(1f)) { SkeletonBox(shimmer, width = null, height = 46.dp) }
                Box(Modifier.weight(1f)) { SkeletonBox(shimmer, width = null, height = 46.dp) }
            }
        }
        Spacer(Modifier.height(GcSpace.lg))
        // Hero metrics — a gauge placeholder + three headline bars.
        GcCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(GcSpace.lg)) {
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.lg), verticalAlignment = Alignment.CenterVertically) {
                // The gauge placeholder is a plain inset circle and does not take the shimmer.
                Box(Modifier.size(112.dp).clip(CircleShape).background(GcTheme.colors.surfaceInset))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The null-width bars fill the weighted column, while the last bar keeps a
                    // fixed 64 dp so it reads as a shorter line.
                    SkeletonBox(shimmer, width = null, height = 20.dp)
                    SkeletonBox(shimmer, width = null, height = 11.dp)
                    SkeletonBox(shimmer, width = 64.dp, height = 11.dp)
                }
            }
        }
    }
}

// ---- Error / empty: one named ring, one clear path ----

@Composable
private fun CockpitMessage(
    icon: GcIconKind,
    title: String,
    subtitle: String?,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    GcScreen(modifier) {
        Column(
            modifier = Modifier.fillMaxSize().padding(GcSpace.xxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The ring always uses the danger palette, whichever icon is passed in.
            Box(
                modifier = Modifier.size(64.dp).clip(CircleShape).background(c.dangerSoft),
                contentAlignment = Alignment.Center,
            ) {
                GcIcon(icon, tint = c.danger, size = 28.dp)
            }
            Spacer(Modifier.height(GcSpace.lg))
            Text(title, color = c.fg, style = GcTheme.type.heading)
            // Without a subtitle, both its spacer and its text are skipped, so the title sits
            // directly above the spacer before the button.
            if (subtitle != null) {
                Spacer(Modifier.height(GcSpace.xs))
                Text(subtitle, color = c.fgSubtle, textAlign = TextAlign.Center, style = GcTheme.type.caption)
            }
            Spacer(Modifier.height(GcSpace.lg))
            // The button's leading icon is always ShieldAlert, independent of the icon parameter.
            GcButton(
                text = actionLabel,
                onClick = onAction,
                variant = GcButtonVariant.Secondary,
                leading = { GcIcon(GcIconKind.ShieldAlert, tint = c.fg, size = 15.dp) },
            )
        }
    }
}
