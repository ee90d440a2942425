package com.drarolix.ui.showcase

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.ReceiptDto
import com.drarolix.ui.components.GcCard
import com.drarolix.ui.components.GcListRow
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcSection
import com.drarolix.ui.components.gcListGroup
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcTheme

/** Tweens a Double toward [target] and returns the current animated value for display. */
@Composable
internal fun animatedNumber(target: Double): Double {
    // The animation starts at 0 on first composition, so the first value counts up from zero.
    // remember keeps the current value across recompositions. The Double is carried as a Float, so
    // large targets lose precision: 16777217.0 shows as 16777216.
    val anim = remember { Animatable(0f) }
    // Keyed on target, so a new target cancels the running tween and continues from the current
    // value instead of restarting at zero.
    LaunchedEffect(target) { anim.animateTo(target.toFloat(), GcMotion.gentle()) }
    return anim.value.toDouble()
}

@Composable
internal fun animatedInt(target: Int): Int {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(target) { anim.animateTo(target.toFloat(), GcMotion.gentle()) }
    // toInt truncates, so a count rising toward 5 shows 4 until the tween lands exactly on 5.0.
    return anim.value.toInt()
}

@Composable
private fun ReceiptsSkeleton(modifier: Modifier = Modifier) {
    GcScreen(
        modifier = modifier,
    ) {
        GcSection(title = "Period") {
            GcCard {
                gcListGroup(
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
                gcListGroup(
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
 * Any other filter key, including an empty one, matches every receipt.
 */
internal fun receiptMatchesFilter(r: ReceiptDto, filter: String): Boolean = when (filter) {
    "needs_review" -> r.verification.needsReview
    "verified" -> r.verification.confirmed
    else -> true
}
