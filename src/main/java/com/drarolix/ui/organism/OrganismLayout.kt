/*
 * Places graph nodes on a circle, then moves them with a cooling force simulation. settle() calls
 * tick() while alpha shrinks each step. Each tick adds repulsion, spring and centering forces to
 * the velocities. It then pushes overlapping pairs apart and damps, moves and clamps each node.
 * The view reads nodes and radius() afterwards.
 */
package com.drarolix.ui.organism

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Фізика розкладки «живого організму» (force-directed): зв'язки натягують вузли (міцні — короткі,
 * слабкі — довгі), вузли не перетинаються, є центрування і демпфування.
 */
class OrganismLayout(graph: OrganismGraph, val width: Float, val height: Float) {

    val nodes: List<LaidNode>
    val edges: List<LaidEdge>

    init {
        val cx = width / 2f
        val cy = height / 2f
        val r = min(width, height) * 0.36f
        // Початкове розміщення по колу, починаючи згори.
        nodes = graph.nodes.mapIndexed { i, n ->
            val a = i * (2f * PI.toFloat()) / graph.nodes.size - PI.toFloat() / 2f
            // With 4 nodes on 1000×1000, node 0 starts at (500,140) and node 1 at (860,500).
            LaidNode(n, cx + cos(a) * r, cy + sin(a) * r)
        }
        val indexById = graph.nodes.withIndex().associate { (i, n) -> n.id to i }
        // Edges naming an unknown id are dropped, so their indices always point into nodes.
        edges = graph.edges.mapNotNull { e ->
            val a = indexById[e.a]; val b = indexById[e.b]
            if (a != null && b != null) LaidEdge(a, b, e.corr, e.broken) else null
        }
    }

    private val repulsion = 2600f
    private val spring = 0.045f
    private val centering = 0.015f
    private val damping = 0.82f

    /**
     * Severity 0.95 gives radius 17.5; the same value drives overlap spacing and drawing.
     */
    fun radius(i: Int): Float = 8f + nodes[i].node.severity * 10f
    /**
     * Stronger correlation means a shorter spring: corr 1 rests at 46 and corr 0 at 146.
     */
    private fun restLength(corr: Float): Float = 46f + (1f - corr) * 100f

    private fun tick(alpha: Float) {
        val cx = width / 2f; val cy = height / 2f
        // Відштовхування — не перекривати.
        for (i in nodes.indices) for (j in i + 1 until nodes.size) {
            val a = nodes[i]; val b = nodes[j]
            var dx = b.x - a.x; var dy = b.y - a.y
            var d2 = dx * dx + dy * dy
            // Near-coincident pairs get a fixed offset so the division below stays finite.
            if (d2 < 1f) { dx = (i - j) * 0.1f; dy = 0.1f; d2 = dx * dx + dy * dy }
            val f = repulsion * alpha / d2
            val d = sqrt(d2)
            dx /= d; dy /= d
            a.vx -= f * dx; a.vy -= f * dy
            b.vx += f * dx; b.vy += f * dy
        }
        // Пружини зв'язків
        for (e in edges) {
            val a = nodes[e.a]; val b = nodes[e.b]
            var dx = b.x - a.x; var dy = b.y - a.y
            val d = max(sqrt(dx * dx + dy * dy), 1f)
            // Positive when stretched past rest length, pulling the two ends together.
            val f = spring * (d - restLength(e.corr)) * alpha
            dx /= d; dy /= d
            a.vx += f * dx; a.vy += f * dy
            b.vx -= f * dx; b.vy -= f * dy
        }
        for (i in nodes.indices) {
            val n = nodes[i]
            n.vx += centering * (cx - n.x) * alpha
            n.vy += centering * (cy - n.y) * alpha
            // Неперетинання
            for (j in i + 1 until nodes.size) {
                val m = nodes[j]
                val minDist = radius(i) + radius(j) + 22f
                var dx = m.x - n.x; var dy = m.y - n.y
                val d = max(sqrt(dx * dx + dy * dy), 0.01f)
                if (d < minDist) {
                    // Moves positions directly by half the gap each: with minDist 38 at distance
                    // 30, each node shifts 4.
                    val push = (minDist - d) / d * 0.5f
                    n.x -= dx * push; n.y -= dy * push
                    m.x += dx * push; m.y += dy * push
                }
            }
            n.vx *= damping; n.vy *= damping
            n.x += n.vx; n.y += n.vy
            n.x = n.x.coerceIn(24f, width - 24f)
            // The bottom margin is 34 rather than 24.
            n.y = n.y.coerceIn(24f, height - 34f)
        }
    }

    /** Виконати симуляцію до охолодження. */
    fun settle(ticks: Int = 600) {
        var alpha = 1f
        repeat(ticks) {
            // With factor 0.995, alpha reaches 0.02 only after about 781 ticks, so the default 600
            // ticks end first, near alpha 0.05.
            if (alpha <= 0.02f) return
            tick(alpha)
            alpha *= 0.995f
        }
    }
}
