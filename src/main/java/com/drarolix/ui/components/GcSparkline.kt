/*
 * Draws a small trend chart on a Canvas by mapping each value to a point, joining the points with
 * a smoothed curve and filling a fading gradient under the solid part. Trailing projected points
 * are dashed at lower opacity, and three stacked circles mark the final point.
 */
package com.drarolix.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.drarolix.ui.theme.GcTheme

/**
 * An open area-fill + line sparkline. [data] is scaled between its own
 * minimum and maximum across the full bounds; [projected] dashes the trailing
 * N points to signal a forecast. Endcaps at the final point.
 */
@Composable
fun GcSparkline(
    data: List<Float>,
    modifier: Modifier = Modifier,
    projected: Int = 0,
    height: Dp = 52.dp,
) {
    val c = GcTheme.colors
    // One value would make n - 1 zero in the x spacing, and min on an empty list throws, so short
    // lists draw nothing.
    if (data.size < 2) return

    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        val w = size.width
        val h = size.height
        val pad = h * 0.14f
        val lo = data.min()
        val hi = data.max()
        // A flat series has hi equal to lo; the floor avoids division by zero and puts every point
        // on the bottom padding line.
        val span = maxOf(hi - lo, 0.001f)
        val n = data.size

        fun px(i: Int) = i * w / (n - 1)
        // Example: h = 52, so pad = 7.28; with lo = 0 and hi = 10, v = 10 gives 52 - 7.28 - 37.44
        // = 7.28.
        fun py(v: Float) = h - pad - (v - lo) / span * (h - 2 * pad)
        val pts = data.mapIndexed { i, v -> Offset(px(i), py(v)) }

        // Example: n = 6 and projected = 2 give 3, so points 3 to 5 are dashed; the clamp keeps
        // one solid segment.
        val solidEnd = (n - 1 - projected).coerceIn(1, n - 1)

        // Each point controls a curve ending at the midpoint to the next, rounding corners; lineTo
        // finishes on the exact end point.
        fun buildLine(from: Int, to: Int): Path {
            val p = Path()
            p.moveTo(pts[from].x, pts[from].y)
            for (i in from until to) {
                val mid = Offset((pts[i].x + pts[i + 1].x) / 2f, (pts[i].y + pts[i + 1].y) / 2f)
                p.quadraticBezierTo(pts[i].x, pts[i].y, mid.x, mid.y)
            }
            p.lineTo(pts[to].x, pts[to].y)
            return p
        }

        // Area under the solid line.
        val area = Path().apply {
            addPath(buildLine(0, solidEnd))
            // Dropping to the bottom edge and closing confines the gradient to the solid section.
            lineTo(pts[solidEnd].x, h); lineTo(pts[0].x, h); close()
        }
        drawPath(
            area,
            Brush.verticalGradient(listOf(c.accent.copy(alpha = 0.22f), Color.Transparent)),
        )

        drawPath(buildLine(0, solidEnd), c.accent, style = Stroke(width = 2f, cap = StrokeCap.Round))
        if (projected > 0 && solidEnd < n - 1) {
            drawPath(
                buildLine(solidEnd, n - 1), c.accent.copy(alpha = 0.7f),
                style = Stroke(width = 2f, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))),
            )
        }
        val last = pts[n - 1]
        drawCircle(c.accent.copy(alpha = 0.28f), radius = 8f, center = last)
        drawCircle(c.accent, radius = 3.2f, center = last)
        drawCircle(c.canvas, radius = 1.4f, center = last)
    }
}
