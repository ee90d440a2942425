/*
 * Draws small single-colour line icons on a Compose Canvas, one glyph for each GcIconKind. GcIcon
 * makes a square canvas and passes its shorter side, in pixels, to drawIcon. drawIcon places every
 * shape in a unit square, using fractions from 0 to 1, and scales them by that side. The local
 * helpers line, circle and path share the tint and a stroke width that grows with the side, so
 * each glyph keeps its proportions at any size. Each kind is handled by one branch of the when in
 * drawIcon.
 */
package com.drarolix.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.drarolix.ui.theme.GcTheme
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun GcIcon(
    kind: GcIconKind,
    modifier: Modifier = Modifier,
    tint: Color = GcTheme.colors.fg,
    size: Dp = 16.dp,
) {
    // The caller's modifier is applied first, and size(size) is chained after it, so the Dp
    // parameter only fixes the layout size.
    Canvas(modifier = modifier.size(size)) {
        // this.size is the DrawScope's pixel size, not the Dp parameter of the same name.
        // minDimension keeps the glyph inside the shorter side if the canvas is not square, drawn
        // from the top-left corner.
        drawIcon(kind, tint, this.size.minDimension)
    }
}

private fun DrawScope.drawIcon(kind: GcIconKind, tint: Color, s: Float) {
    // The stroke width scales with the side. A 16 dp icon gets about 1.33 dp, and a 24 px canvas
    // gets about 2 px. Strokes are centred on their outline, so half of this width lies outside
    // each shape.
    val w = s * 0.083f // ~1.33 / 16
    // Converts a fraction of the side to pixels. For example, .5 on a 24 px canvas is 12 px. Every
    // coordinate below passes through it.
    fun px(f: Float) = f * s

    // Draws a round-capped segment between two points given as fractions. strokeW lets a branch
    // draw heavier or lighter than w, as Wrench, Receipt, Message, CalendarClock and Trash do.
    fun DrawScope.line(ax: Float, ay: Float, bx: Float, by: Float, strokeW: Float = w) {
        drawLine(tint, Offset(px(ax), px(ay)), Offset(px(bx), px(by)), strokeWidth = strokeW, cap = StrokeCap.Round)
    }

    // Radius and centre are fractions. filled draws a solid dot; otherwise it draws an outline of
    // width w, which extends w/2 beyond the radius. With r .4, CheckCircle therefore reaches about
    // .5 ± .44.
    fun circle(cx: Float, cy: Float, r: Float, filled: Boolean = false) {
        if (filled) drawCircle(tint, radius = px(r), center = Offset(px(cx), px(cy)))
        else drawCircle(tint, radius = px(r), center = Offset(px(cx), px(cy)), style = Stroke(width = w))
    }

    // Builds a new Path from the lambda and either fills it or strokes it with round caps and
    // joins, so open polylines get rounded ends and corners. Coordinates inside build must already
    // be in pixels via px, unlike line and circle, which take fractions.
    fun path(build: Path.() -> Unit, fill: Boolean = false) {
        val p = Path().apply(build)
        if (fill) drawPath(p, tint) else drawPath(p, tint, style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    // The direct drawCircle and drawRect calls in some branches also pass their values through px.
    // With no style argument they fill instead of stroking.
    when (kind) {
        GcIconKind.CheckCircle -> {
            circle(.5f, .5f, .4f)
            path({ moveTo(px(.32f), px(.51f)); lineTo(px(.45f), px(.64f)); lineTo(px(.7f), px(.37f)) })
        }

        GcIconKind.Window -> {
            path({ moveTo(px(.2f), px(.34f)); lineTo(px(.8f), px(.28f)); lineTo(px(.8f), px(.72f)); lineTo(px(.2f), px(.72f)); close() })
            line(.5f, .3f, .5f, .72f)
        }

        GcIconKind.ArrowUp -> {
            line(.5f, .82f, .5f, .2f)
            path({ moveTo(px(.28f), px(.42f)); lineTo(px(.5f), px(.2f)); lineTo(px(.72f), px(.42f)) })
        }

        GcIconKind.ArrowDown -> {
            line(.5f, .18f, .5f, .8f)
            path({ moveTo(px(.28f), px(.58f)); lineTo(px(.5f), px(.8f)); lineTo(px(.72f), px(.58f)) })
        }

        GcIconKind.Plus -> {
            line(.5f, .22f, .5f, .78f); line(.22f, .5f, .78f, .5f)
        }

        GcIconKind.Gauge -> {
            // The rect starts at (.16, .2) with side .68, so the arc's centre is (.5, .54) and its
            // radius .34, matching the needle pivot. Angles run clockwise from 3 o'clock: the arc
            // starts at 140, sweeps 260 and ends at 40, leaving a 100 degree gap at the bottom.
            // forceMoveTo starts it without a joining line.
            path({ arcTo(Rect(Offset(px(.16f), px(.2f)), Size(px(.68f), px(.68f))), startAngleDegrees = 140f, sweepAngleDegrees = 260f, forceMoveTo = true) })
            // needle
            line(.5f, .54f, .66f, .36f)
            circle(.5f, .54f, .05f, filled = true)
        }

        GcIconKind.Fuel -> {
            path({
                moveTo(px(.22f), px(.82f)); lineTo(px(.22f), px(.26f)); lineTo(px(.5f), px(.26f)); lineTo(px(.5f), px(.82f))
            })
            // The base line is wider than the pump body, spanning .16 to .56 against the body's
            // .22 to .5.
            line(.16f, .82f, .56f, .82f)
            line(.28f, .42f, .44f, .42f)
            path({ moveTo(px(.5f), px(.4f)); lineTo(px(.66f), px(.4f)); lineTo(px(.66f), px(.64f)) })
            circle(.72f, .66f, .055f)
        }

        GcIconKind.Bolt, GcIconKind.Zap -> {
            path({
                // Six vertices are closed and filled, so the stroke width plays no part in this
                // shape. Bolt and Zap share it.
                moveTo(px(.56f), px(.1f)); lineTo(px(.26f), px(.56f)); lineTo(px(.46f), px(.56f)); lineTo(px(.42f), px(.9f)); lineTo(px(.74f), px(.42f)); lineTo(px(.52f), px(.42f)); close()
            }, fill = true)
        }

        GcIconKind.Wrench -> {
            // Because forceMoveTo is false, a straight segment joins (.36, .28) to the arc's
            // start. The rect gives a centre of (.37, .33) and a radius of .17; the arc runs from
            // 210 degrees through 220 to 70.
            path({ moveTo(px(.36f), px(.28f)); arcTo(Rect(Offset(px(.2f), px(.16f)), Size(px(.34f), px(.34f))), 210f, 220f, false) })
            // The handle is 1.4 times the normal stroke.
            line(.42f, .42f, .76f, .76f, w * 1.4f)
        }

        GcIconKind.Sparkles -> {
            // Draws a filled four-pointed star with tips at distance r along the axes and inner
            // corners at .28 r along each diagonal. For the larger star, cy .44 and r .26 put the
            // tips at y .18 and .70.
            fun star(cx: Float, cy: Float, r: Float) {
                path({
                    moveTo(px(cx), px(cy - r)); lineTo(px(cx + r * .28f), px(cy - r * .28f)); lineTo(px(cx + r), px(cy)); lineTo(px(cx + r * .28f), px(cy + r * .28f)); lineTo(px(cx), px(cy + r)); lineTo(px(cx - r * .28f), px(cy + r * .28f)); lineTo(px(cx - r), px(cy)); lineTo(px(cx - r * .28f), px(cy - r * .28f)); close()
                }, fill = true)
            }
            star(.42f, .44f, .26f); star(.74f, .72f, .13f)
        }

        GcIconKind.ShieldAlert -> {
            path({
                // The outline is identical to Shield's; the two differ only in the mark drawn
                // inside.
                moveTo(px(.5f), px(.12f)); lineTo(px(.82f), px(.24f)); lineTo(px(.82f), px(.5f)); lineTo(px(.5f), px(.88f)); lineTo(px(.18f), px(.5f)); lineTo(px(.18f), px(.24f)); close()
            })
            line(.5f, .34f, .5f, .56f)
            circle(.5f, .68f, .035f, filled = true)
        }

        GcIconKind.Receipt -> {
            // A closed outline whose bottom edge zigzags between y .86 and .78.
            path({ moveTo(px(.28f), px(.86f)); lineTo(px(.28f), px(.16f)); lineTo(px(.72f), px(.16f)); lineTo(px(.72f), px(.86f)); lineTo(px(.62f), px(.78f)); lineTo(px(.5f), px(.86f)); lineTo(px(.38f), px(.78f)); close() })
            line(.38f, .38f, .62f, .38f, w * .85f); line(.38f, .52f, .62f, .52f, w * .85f)
        }

        GcIconKind.CalendarClock -> {
            // The calendar outline stops at x .56 along the bottom and at y .42 on the right side.
            // This keeps it clear of the clock, whose circle at (.7, .68) with radius .18 reaches
            // up to .5 and left to .52.
            path({ moveTo(px(.16f), px(.3f)); lineTo(px(.16f), px(.8f)); lineTo(px(.56f), px(.8f)) })
            line(.16f, .3f, .68f, .3f); line(.68f, .3f, .68f, .42f)
            line(.28f, .2f, .28f, .34f); line(.56f, .2f, .56f, .34f)
            circle(.7f, .68f, .18f)
            // The hands start at the clock's centre and are drawn at 0.8 of the normal width.
            line(.7f, .68f, .7f, .58f, w * .8f); line(.7f, .68f, .78f, .72f, w * .8f)
        }

        GcIconKind.Message -> {
            // The outline ends in a tail that runs from (.42, .64) down to (.28, .8), then close
            // returns it to the left edge.
            path({ moveTo(px(.18f), px(.68f)); lineTo(px(.18f), px(.24f)); lineTo(px(.82f), px(.24f)); lineTo(px(.82f), px(.64f)); lineTo(px(.42f), px(.64f)); lineTo(px(.28f), px(.8f)); close() })
            line(.32f, .38f, .68f, .38f, w * .85f); line(.32f, .5f, .56f, .5f, w * .85f)
        }

        GcIconKind.LogOut -> {
            path({ moveTo(px(.44f), px(.24f)); lineTo(px(.24f), px(.24f)); lineTo(px(.24f), px(.76f)); lineTo(px(.44f), px(.76f)) })
            line(.46f, .5f, .82f, .5f)
            // The arrowhead's tip meets the shaft's end at x .82.
            path({ moveTo(px(.68f), px(.36f)); lineTo(px(.82f), px(.5f)); lineTo(px(.68f), px(.64f)) })
        }

        GcIconKind.ArrowRight -> {
            line(.15f, .5f, .85f, .5f)
            path({ moveTo(px(.6f), px(.28f)); lineTo(px(.85f), px(.5f)); lineTo(px(.6f), px(.72f)) })
        }

        GcIconKind.ArrowLeft -> {
            line(.85f, .5f, .15f, .5f)
            path({ moveTo(px(.4f), px(.28f)); lineTo(px(.15f), px(.5f)); lineTo(px(.4f), px(.72f)) })
        }

        GcIconKind.Expand -> {
            path({ moveTo(px(.24f), px(.4f)); lineTo(px(.24f), px(.24f)); lineTo(px(.4f), px(.24f)) })
            line(.24f, .24f, .42f, .42f)
            path({ moveTo(px(.76f), px(.6f)); lineTo(px(.76f), px(.76f)); lineTo(px(.6f), px(.76f)) })
            line(.76f, .76f, .58f, .58f)
        }

        GcIconKind.Close -> {
            line(.28f, .28f, .72f, .72f); line(.72f, .28f, .28f, .72f)
        }

        GcIconKind.Comfort -> {
            // Two sliders, each with a filled knob of radius .08 on its track: at .66 on the top
            // track and at .38 on the bottom one.
            line(.16f, .34f, .84f, .34f); circle(.66f, .34f, .08f, filled = true)
            line(.16f, .66f, .84f, .66f); circle(.38f, .66f, .08f, filled = true)
        }

        GcIconKind.Undo -> {
            // The rect at (.24, .28) with side .5 gives a centre of (.49, .53) and a radius of
            // .25. The arc starts 25 degrees below 3 o'clock and sweeps 265 clockwise, leaving a
            // 95 degree gap.
            path({ arcTo(Rect(Offset(px(.24f), px(.28f)), Size(px(.5f), px(.5f))), 25f, 265f, forceMoveTo = true) })
            path({ moveTo(px(.36f), px(.28f)); lineTo(px(.26f), px(.34f)); lineTo(px(.32f), px(.46f)) })
        }

        GcIconKind.Car -> {
            // The first moveTo and lineTo draw a stub from .14 to .2, then the path jumps back to
            // .14 to trace the body. The stub ends at the left wheel's outer edge (.28 − .08), and
            // the body ends at the right wheel's outer edge (.72 + .08).
            path({ moveTo(px(.14f), px(.62f)); lineTo(px(.2f), px(.62f)); moveTo(px(.14f), px(.62f)); lineTo(px(.18f), px(.46f)); lineTo(px(.3f), px(.4f)); lineTo(px(.36f), px(.3f)); lineTo(px(.66f), px(.3f)); lineTo(px(.74f), px(.42f)); lineTo(px(.84f), px(.46f)); lineTo(px(.86f), px(.62f)); lineTo(px(.8f), px(.62f)) })
            // This is the underside between the wheels, whose inner edges are at .36 and .64.
            line(.34f, .62f, .66f, .62f)
            drawCircle(tint, px(.08f), Offset(px(.28f), px(.62f)), style = Stroke(w))
            drawCircle(tint, px(.08f), Offset(px(.72f), px(.62f)), style = Stroke(w))
        }

        GcIconKind.Menu -> {
            line(.2f, .3f, .8f, .3f); line(.2f, .5f, .8f, .5f); line(.2f, .7f, .8f, .7f)
        }

        GcIconKind.Shield -> {
            path({ moveTo(px(.5f), px(.12f)); lineTo(px(.82f), px(.24f)); lineTo(px(.82f), px(.5f)); lineTo(px(.5f), px(.88f)); lineTo(px(.18f), px(.5f)); lineTo(px(.18f), px(.24f)); close() })
            path({ moveTo(px(.37f), px(.48f)); lineTo(px(.46f), px(.58f)); lineTo(px(.64f), px(.38f)) })
        }
        GcIconKind.Search -> {
            drawCircle(tint, px(.26f), Offset(px(.44f), px(.44f)), style = Stroke(w))
            // The handle starts .19 along each axis from the lens centre, about .27 away, just
            // outside the .26 radius.
            line(.63f, .63f, .82f, .82f)
        }
        GcIconKind.Voice -> {
            // Five bars sit symmetric about x .5, with the tallest in the middle.
            line(.2f, .42f, .2f, .58f); line(.35f, .32f, .35f, .68f)
            line(.5f, .18f, .5f, .82f)
            line(.65f, .32f, .65f, .68f); line(.8f, .42f, .8f, .58f)
        }
        GcIconKind.Media -> {
            drawRect(tint, Offset(px(.16f), px(.22f)), Size(px(.68f), px(.56f)), style = Stroke(w))
            drawCircle(tint, px(.055f), Offset(px(.34f), px(.38f)))
            path({ moveTo(px(.2f), px(.72f)); lineTo(px(.4f), px(.52f)); lineTo(px(.52f), px(.62f)); lineTo(px(.64f), px(.48f)); lineTo(px(.8f), px(.64f)) })
        }
        GcIconKind.Calendar -> {
            drawRect(tint, Offset(px(.16f), px(.2f)), Size(px(.68f), px(.64f)), style = Stroke(w))
            line(.16f, .36f, .84f, .36f)
            line(.32f, .12f, .32f, .28f); line(.68f, .12f, .68f, .28f)
        }
        GcIconKind.Parts -> {
            path({ moveTo(px(.5f), px(.14f)); lineTo(px(.84f), px(.32f)); lineTo(px(.84f), px(.68f)); lineTo(px(.5f), px(.86f)); lineTo(px(.16f), px(.68f)); lineTo(px(.16f), px(.32f)); close() })
            // The top faces meet at the centre (.5, .5), where the vertical edge below starts.
            path({ moveTo(px(.16f), px(.32f)); lineTo(px(.5f), px(.5f)); lineTo(px(.84f), px(.32f)) })
            line(.5f, .5f, .5f, .86f)
        }
        GcIconKind.Catalog -> {
            line(.5f, .24f, .5f, .8f)
            // The two pages leave the spine at the top and bottom, so the spine line closes both
            // outlines.
            path({ moveTo(px(.5f), px(.24f)); lineTo(px(.2f), px(.2f)); lineTo(px(.2f), px(.74f)); lineTo(px(.5f), px(.78f)) })
            path({ moveTo(px(.5f), px(.24f)); lineTo(px(.8f), px(.2f)); lineTo(px(.8f), px(.74f)); lineTo(px(.5f), px(.78f)) })
        }
        GcIconKind.Inbound -> {
            path({ moveTo(px(.16f), px(.52f)); lineTo(px(.28f), px(.22f)); lineTo(px(.72f), px(.22f)); lineTo(px(.84f), px(.52f)); lineTo(px(.84f), px(.78f)); lineTo(px(.16f), px(.78f)); close() })
            // The tray's inner lip dips from y .52 to .62 between x .4 and .6.
            path({ moveTo(px(.16f), px(.52f)); lineTo(px(.34f), px(.52f)); lineTo(px(.4f), px(.62f)); lineTo(px(.6f), px(.62f)); lineTo(px(.66f), px(.52f)); lineTo(px(.84f), px(.52f)) })
        }
        GcIconKind.Bell -> {
            path({ moveTo(px(.26f), px(.68f)); lineTo(px(.3f), px(.6f)); lineTo(px(.3f), px(.46f)); lineTo(px(.42f), px(.28f)); lineTo(px(.58f), px(.28f)); lineTo(px(.7f), px(.46f)); lineTo(px(.7f), px(.6f)); lineTo(px(.74f), px(.68f)); close() })
            // The clapper is an open chevron under the bell's rim at y .68.
            path({ moveTo(px(.44f), px(.74f)); lineTo(px(.5f), px(.8f)); lineTo(px(.56f), px(.74f)) })
        }
        GcIconKind.Share -> {
            drawCircle(tint, px(.09f), Offset(px(.26f), px(.5f)), style = Stroke(w))
            drawCircle(tint, px(.09f), Offset(px(.72f), px(.26f)), style = Stroke(w))
            drawCircle(tint, px(.09f), Offset(px(.72f), px(.74f)), style = Stroke(w))
            line(.34f, .46f, .64f, .3f); line(.34f, .54f, .64f, .7f)
        }
        GcIconKind.Chart -> {
            line(.16f, .82f, .84f, .82f)
            line(.26f, .82f, .26f, .5f); line(.44f, .82f, .44f, .3f)
            line(.62f, .82f, .62f, .58f); line(.8f, .82f, .8f, .4f)
        }
        GcIconKind.Settings -> {
            // Same slider layout as Comfort, with smaller knobs of radius .07 drawn directly.
            line(.18f, .34f, .82f, .34f); drawCircle(tint, px(.07f), Offset(px(.62f), px(.34f)))
            line(.18f, .66f, .82f, .66f); drawCircle(tint, px(.07f), Offset(px(.38f), px(.66f)))
        }
        // Both kinds draw the same pencil.
        GcIconKind.Pencil, GcIconKind.Edit -> {
            path({ moveTo(px(.22f), px(.78f)); lineTo(px(.26f), px(.64f)); lineTo(px(.62f), px(.28f)); lineTo(px(.72f), px(.38f)); lineTo(px(.36f), px(.74f)); close() })
            line(.56f, .34f, .66f, .44f)
        }
        GcIconKind.Trash -> {
            line(.2f, .28f, .8f, .28f)
            path({ moveTo(px(.4f), px(.28f)); lineTo(px(.42f), px(.18f)); lineTo(px(.58f), px(.18f)); lineTo(px(.6f), px(.28f)) })
            // The can narrows slightly towards the bottom.
            path({ moveTo(px(.26f), px(.28f)); lineTo(px(.3f), px(.84f)); lineTo(px(.7f), px(.84f)); lineTo(px(.74f), px(.28f)) })
            // The inner slats are drawn at 0.85 of the normal width.
            line(.42f, .42f, .42f, .7f, w * .85f); line(.58f, .42f, .58f, .7f, w * .85f)
        }
        GcIconKind.Upload -> {
            // The shaft stops at y .62, level with the top of the tray's sides.
            line(.5f, .62f, .5f, .16f)
            path({ moveTo(px(.32f), px(.34f)); lineTo(px(.5f), px(.16f)); lineTo(px(.68f), px(.34f)) })
            // Open tray under the arrow.
            path({ moveTo(px(.18f), px(.62f)); lineTo(px(.18f), px(.82f)); lineTo(px(.82f), px(.82f)); lineTo(px(.82f), px(.62f)) })
        }
        GcIconKind.Star -> {
            // Ten vertices alternate between an outer radius of .38 and an inner one of .16, the
            // first at 12 o'clock; the centre sits a little low so the star looks balanced.
            path({
                for (i in 0 until 10) {
                    val r = if (i % 2 == 0) .38f else .16f
                    // Converts degrees to radians. i = 0 gives −90 degrees, straight up, so the
                    // first point is (.5, .16). i = 5 lands at 90 degrees on an inner point at
                    // (.5, .70), and the outer tips at i = 4 and 6 sit near y .85.
                    val a = (i * 36f - 90f) * (Math.PI.toFloat() / 180f)
                    val x = px(.5f + r * cos(a))
                    val y = px(.54f + r * sin(a))
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            })
        }
        GcIconKind.Refresh -> {
            // The arc runs clockwise from 4 o'clock to 2 o'clock; the corner arrowhead sits at its
            // open end.
            path({ arcTo(Rect(Offset(px(.2f), px(.2f)), Size(px(.6f), px(.6f))), 30f, 300f, forceMoveTo = true) })
            // The arc's open end at 330 degrees lands near (.76, .35), beside this corner at (.8,
            // .36).
            path({ moveTo(px(.8f), px(.16f)); lineTo(px(.8f), px(.36f)); lineTo(px(.6f), px(.36f)) })
        }
        GcIconKind.Flag -> {
            line(.26f, .14f, .26f, .88f)
            // The flag's free edge has a notch pointing inward to x .64.
            path({ moveTo(px(.26f), px(.18f)); lineTo(px(.78f), px(.18f)); lineTo(px(.64f), px(.36f)); lineTo(px(.78f), px(.54f)); lineTo(px(.26f), px(.54f)) })
        }
        GcIconKind.Camera -> {
            // The body outline rises to a hump between x .34 and .66.
            path({ moveTo(px(.14f), px(.32f)); lineTo(px(.34f), px(.32f)); lineTo(px(.4f), px(.22f)); lineTo(px(.6f), px(.22f)); lineTo(px(.66f), px(.32f)); lineTo(px(.86f), px(.32f)); lineTo(px(.86f), px(.78f)); lineTo(px(.14f), px(.78f)); close() })
            circle(.5f, .55f, .14f)
        }
        GcIconKind.ErrorCircle -> {
            circle(.5f, .5f, .4f)
            // The circle is the same as CheckCircle's. The bar stops at .56, leaving a gap above
            // the dot, whose top is at .655.
            line(.5f, .3f, .5f, .56f)
            // A small filled dot under the bar forms the exclamation mark.
            circle(.5f, .69f, .035f, filled = true)
        }
    }
}
