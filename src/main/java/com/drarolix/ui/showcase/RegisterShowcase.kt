/*
 * Shows a sign-in and registration screen as a stand-alone Compose preview: a key badge inside a
 * gradient ring, a wordmark, a card with three text fields and two buttons, and a closing badge.
 * Each of these four blocks is wrapped in Rise with an index from 0 to 3, so they fade in and
 * slide up one after another, 40 ms apart. The field values are kept in local remembered state and
 * change only through the fields' own change callbacks. Each Rise call keeps its own shown flag,
 * so the blocks animate independently.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcBadgeStyle
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.components.GcWordmark
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.delay

@Composable
public fun RegisterShowcase(modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // Plain remember keeps the values across recompositions but not across a configuration change
    // or process restart; the name starts filled in while email and password start empty.
    var name by remember { mutableStateOf("Мирон") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    GcScreen(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().padding(GcSpace.xxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Бейдж «Получить ключ» с переливающимся пламенным обводом
            Rise(0) {
                // The same breath value drives scale and alpha together, so the badge grows and
                // brightens as one motion; its range comes from rememberEmberBreath.
                val breath = rememberEmberBreath()
                val tint = c.ember
                // The sweep gradient begins and ends with the same ember tint, so the ring has no
                // visible seam where the sweep closes at 360 degrees. The padding after the border
                // moves the card 2 dp inward, so it sits inside the ring rather than on top of it.
                Box(
                    modifier = Modifier
                        .graphicsLayer { scaleX = breath; scaleY = breath; alpha = breath }
                        .border(
                            BorderStroke(2.dp, Brush.sweepGradient(
                                listOf(
                                    tint.copy(alpha = 0.9f),
                                    c.emberSoft.copy(alpha = 0.5f),
                                    tint.copy(alpha = 0.9f),
                                )
                            )),
                            CircleShape,
                        )
                        .padding(2.dp)
                ) {
                    GcCardElevated(shape = CircleShape) {
                        Row(
                            modifier = Modifier.padding(horizontal = GcSpace.md),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Outlined.Key, null, tint = c.emberSoft,
                                modifier = Modifier.size(20.dp),
                            )
                            Spacer(Modifier.width(GcSpace.sm))
                            // The badge background is the ember tint at 12% alpha, a faint wash
                            // behind the softer ember text.
                            GcBadge("Получить ключ", color = c.emberSoft, containerColor = tint.copy(alpha = 0.12f))
                        }
                    }
                }
            }
            Spacer(Modifier.height(GcSpace.lg))

            // The Rise indices set the order of appearance: badge at 0 ms, wordmark at 40 ms, form
            // card at 80 ms, footer badge at 120 ms.
            Rise(1) { GcWordmark("DRAROLIX") }
            Spacer(Modifier.height(GcSpace.xl))

            // Формы: вход / регистрация
            Rise(2, modifier = Modifier.fillMaxWidth()) {
                GcCardElevated {
                    Column(
                        modifier = Modifier.padding(GcSpace.lg),
                        verticalArrangement = Arrangement.spacedBy(GcSpace.md),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.cortexDot("⚙"), color = c.gold, style = GcTheme.typography.mono)
                            Spacer(Modifier.width(GcSpace.sm))
                            Column {
                                Text("DRAROLIX", style = GcTheme.typography.labelLarge)
                                Text(
                                    c.cortexDot("вход / регистрация"),
                                    style = GcTheme.typography.monoSmall,
                                    color = c.onSurfaceVariant,
                                )
                            }
                        }

                        // Each field writes its new text straight back into its own state, which
                        // recomposes the field with that value.
                        GcTextField(value = name, onValueChange = { name = it }, label = "Имя")
                        GcTextField(value = email, onValueChange = { email = it }, label = "Email")
                        GcTextField(value = password, onValueChange = { password = it }, label = "Пароль")

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Both buttons take weight 1f, so they split the row width left after
                            // the small spacer into two equal halves.
                            GcButton(
                                text = "ВОЙТИ",
                                onClick = {},
                                modifier = Modifier.weight(1f),
                                variant = GcButtonVariant.Ghost,
                            )
                            Spacer(Modifier.width(GcSpace.sm))
                            GcButton(
                                text = "РЕГИСТРАЦИЯ",
                                onClick = {},
                                modifier = Modifier.weight(1f),
                                variant = GcButtonVariant.Primary,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(GcSpace.lg))
            // With index 3 the footer badge starts after a 120 ms delay, so it is the last block
            // to appear.
            Rise(3) {
                GcBadge("Вход по почте и паролю", style = GcBadgeStyle.Outlined)
            }
        }
    }
}

/**
 * Появление элемента: с задержкой по индексу он проявляется и всплывает снизу вверх.
 */
@Composable
private fun Rise(
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The flag starts false, so the first frame draws the content fully transparent and 16 dp
    // lower, before any delay has passed.
    var shown by remember { mutableStateOf(false) }
    // The Unit key makes the effect run once when the call site enters composition; a later change
    // of index does not restart the delay.
    LaunchedEffect(Unit) {
        // The delay grows linearly with the index, for example 2 × 40 = 80 ms; with index 0 the
        // effect sets the flag at once.
        delay(index * 40L)
        shown = true
    }
    val motion = GcTheme.motion
    // When shown becomes true, p animates from 0 to 1 using the theme's standard motion spec.
    val p by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = motion.standard(),
        label = "rise",
    )
    Box(
        modifier = modifier.graphicsLayer {
            alpha = p
            // At p = 0.5 the content is half transparent and drawn 8 dp below its final place; at
            // p = 1 the offset is zero.
            translationY = (1f - p) * 16.dp.toPx()
        },
    ) {
        content()
    }
}
