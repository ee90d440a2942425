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

import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.delay

/**
 * Онбординг («Добавление автомобиля»): блоки появляются по очереди снизу вверх,
 * поля автомобиля заполнены демонстрационными значениями.
 */
@Composable
fun OnboardingShowcase(modifier: Modifier = Modifier) {
    val c = GcTheme.colors

    // The field values live here and are written back through the change callbacks. They are only
    // remembered, so they reset to these values when this screen leaves the composition.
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

            // Takes the leftover height, so the block after it sits at the bottom of the screen.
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
        for (i in 1..total) {
            val active = i <= current
            var filled by remember { mutableStateOf(false) }
            LaunchedEffect(active) {
                // Each segment waits i × 110 ms, so segment 1 changes at 110 ms and segment 2 at
                // 220 ms. With current = 1 and total = 2, only the first one fills.
                delay(i * 110L)
                // Sets the state to active, not to true, so a segment empties again if current
                // drops below it. The effect is keyed on active, so it restarts only when that
                // flips.
                filled = active
            }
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
    LaunchedEffect(Unit) {
        // Delays grow in 40 ms steps: index 0 appears at once and index 3 starts after 120 ms.
        // Keyed on Unit, it runs once per entry into the composition.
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
            // At p = 0 the content sits 16 dp lower, and at p = 0.5 it sits 8 dp lower.
            translationY = (1f - p) * 16.dp.toPx()
        }
    ) {
        content()
    }
}
