/*
 * Builds the screen for adding a first car in two variants: a demo with preset field values and a
 * working one that sends the car to the API. Both stack the same blocks, a segmented progress bar,
 * a finished account card and the car form, each wrapped in Rise so it fades and slides in after a
 * delay that grows with its index. The top-level composable remembers the field text, and
 * OnboardingStep2 wraps each value and its setter in Hoisted so the card can treat the pair as a
 * MutableState whose writes go back to that remembered state. In Onboarding the button calls
 * addCar, which runs the request in the composition's scope behind a busy flag and then either
 * calls onDone or shows an error.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Онбординг («Добавление автомобиля»): блоки появляются по очереди снизу вверх,
 * поля автомобиля заполнены демонстрационными значениями.
 */
@Composable
fun OnboardingShowcase(modifier: Modifier = Modifier) {
    // Read once here and passed to AccountSyncBlock rather than read again inside it.
    val c = GcTheme.colors

    // Each field lives in state remembered here, so the form only holds a value and a setter and
    // the text survives recomposition.
    var brand by remember { mutableStateOf("Mercedes-Benz") }
    var model by remember { mutableStateOf("CLS 500") }
    var year by remember { mutableStateOf("2006") }
    var plate by remember { mutableStateOf("КА7802ІЕ") }
    var vin by remember { mutableStateOf("") }

    GcScreen(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(GcSpace.xxl),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(GcSpace.sm))

            // Indices 0 to 3 give delays of 0, 40, 80 and 120 ms in Rise.
            Rise(0, modifier = Modifier.fillMaxWidth()) {
                Stepper(current = 1, total = 2)
            }

            Rise(1, modifier = Modifier.fillMaxWidth()) {
                AccountSyncBlock(c = c)
            }

            Rise(2, modifier = Modifier.fillMaxWidth()) {
                OnboardingStep2(
                    brand = brand,
                    onBrandChange = { brand = it },
                    model = model,
                    onModelChange = { model = it },
                    year = year,
                    onYearChange = { year = it },
                    plate = plate,
                    onPlateChange = { plate = it },
                    vin = vin,
                    onVinChange = { vin = it },
                )
            }

            // The weight takes the Column's leftover height and pushes the last block to the
            // bottom; that needs the fillMaxSize, non-scrolling Column above.
            Spacer(Modifier.weight(1f))

            Rise(3, modifier = Modifier.fillMaxWidth()) {
            }
        }
    }
}

/** Полоса прогресса из [total] сегментов; первые [current] заполняются по очереди. */
@Composable
private fun Stepper(current: Int, total: Int) {
    val c = GcTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Segments count from 1, so with total 2 and current 1 segment 1 fills after 110 ms and
        // segment 2, after 220 ms, stays empty.
        for (i in 1..total) {
            val active = i <= current
            // Starting false makes every segment begin empty and animate in, even one that is
            // already active.
            var filled by remember { mutableStateOf(false) }
            // Keyed on active, so a change of current restarts the effect and, after the same
            // per-segment delay, fills or empties that segment.
            LaunchedEffect(active) {
                delay(i * 110L)
                filled = active
            }
            // The value is clamped to 0..1 below, which keeps the width fraction and the shadow in
            // range whatever the spec produces.
            val fill by animateFloatAsState(
                targetValue = if (filled) 1f else 0f,
                animationSpec = GcTheme.motion.gentle(),
                label = "stepFill$i",
            )
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(c.lineStrong)
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(fill.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .shadow(
                            elevation = 6.dp * fill.coerceIn(0f, 1f),
                            shape = CircleShape,
                            spotColor = c.accent.copy(alpha = 0.55f),
                        )
                        .clip(CircleShape)
                        .background(c.accent)
                )
            }
        }
    }
}

/** Плавно проявляет [content] со сдвигом снизу; задержка растёт с [index]. */
@Composable
private fun Rise(index: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    // The Unit key runs this once per entry into composition, so recompositions don't replay the
    // entrance.
    LaunchedEffect(Unit) {
        delay(index * 40L)
        shown = true
    }
    val p by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = GcTheme.motion.standard(),
        label = "rise",
    )
    Box(
        modifier.graphicsLayer {
            alpha = p
            // At p = 0 the content is transparent and 16 dp lower, at p = 0.5 half visible and 8
            // dp lower; graphicsLayer only changes drawing, so the layout space is held from the
            // start and siblings don't move.
            translationY = (1f - p) * 16.dp.toPx()
        }
    ) {
        content()
    }
}

/**
 * The first run of a user without a car: the demo's steps with empty fields. The car goes to
 * [GcApi.createVehicle] (becoming the workspace's active one), then [onDone].
 */
@Composable
fun Onboarding(api: GcApi, onDone: () -> Unit, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // The scope belongs to this composition, so leaving the screen cancels a running request, and
    // busy is then never reset.
    val scope = rememberCoroutineScope()
    var brand by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    var plate by remember { mutableStateOf("") }
    var vin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null until a request fails; each new attempt clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // One request at a time; blank plate and VIN are left out, a year that isn't a number too.
    fun addCar() {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // Fields are trimmed first, so a year of "2006 " becomes 2006 and a year with letters
            // becomes null.
            runCatching { api.createVehicle(brand.trim(), model.trim(), year.trim().toIntOrNull(), plate.trim().ifBlank { null }, vin.trim().ifBlank { null }) }
                .onSuccess { onDone() }
                .onFailure { error = "Не вдалося додати авто. Вкажи марку і модель." }
            // Reset after either outcome so the button label returns and a retry goes through the
            // guard.
            busy = false
        }
    }

    GcScreen(modifier = modifier) {
        // The form scrolls and is padded for the on-screen keyboard, and imePadding comes before
        // the content padding so the inset is added outside it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(GcSpace.xxl),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(GcSpace.sm))
            Rise(0, modifier = Modifier.fillMaxWidth()) { Stepper(current = 1, total = 2) }
            Rise(1, modifier = Modifier.fillMaxWidth()) { AccountSyncBlock(c = c) }
            Rise(2, modifier = Modifier.fillMaxWidth()) {
                // Positional arguments in the order brand, model, year, plate, vin, each followed
                // by its setter.
                OnboardingStep2(brand, { brand = it }, model, { model = it }, year, { year = it }, plate, { plate = it }, vin, { vin = it })
            }
            Rise(3, modifier = Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                    InlineError(error)
                    // Taps during a request still reach addCar, which ignores them through its
                    // busy check instead of the button being disabled.
                    GcButton(if (busy) "Додаємо…" else "Додати авто", onClick = ::addCar, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/** Step 1, done: the account exists and its data follows the user to every device. */
@Composable
private fun AccountSyncBlock(c: GcColors) {
    GcCardElevated(modifier = Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.md), verticalAlignment = Alignment.CenterVertically) {
            // A 40 dp tinted circle with the 20 dp check icon centered in it.
            Box(Modifier.size(40.dp).clip(CircleShape).background(c.successSoft), Alignment.Center) {
                GcIcon(GcIconKind.CheckCircle, tint = c.success, size = 20.dp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(GcSpace.xs)) {
                Text("Акаунт синхронізовано", color = c.fg, style = GcTheme.type.title)
                Text("Гараж, чеки й історія — на всіх твоїх пристроях.", color = c.fgMuted, style = GcTheme.type.caption)
            }
        }
    }
}

/** Step 2: the first car, in the caller's values; the card is [OnboardingCardLambda]'s. */
@Composable
private fun OnboardingStep2(
    brand: String, onBrandChange: (String) -> Unit,
    model: String, onModelChange: (String) -> Unit,
    year: String, onYearChange: (String) -> Unit,
    plate: String, onPlateChange: (String) -> Unit,
    vin: String, onVinChange: (String) -> Unit,
) {
    // New Hoisted wrappers carry the current values on every recomposition, and the trailing call
    // invokes what OnboardingCardLambda returns.
    OnboardingCardLambda(Hoisted(brand, onBrandChange), Hoisted(model, onModelChange), Hoisted(year, onYearChange),
        Hoisted(plate, onPlateChange), Hoisted(vin, onVinChange))()
}

/** A field's value and change callback as the [MutableState] the card reads and writes. */
private class Hoisted(private val current: String, private val onChange: (String) -> Unit) : MutableState<String> {
    /**
     * A read returns the value captured at construction; a write changes nothing here and only
     * calls onChange, so new text appears once the owner's state updates and a fresh Hoisted is
     * built.
     */
    override var value: String
        get() = current
        set(v) = onChange(v)
    /**
     * Destructuring yields the value and the setter, as with an ordinary MutableState.
     */
    override fun component1() = value
    override fun component2() = onChange
}
