/*
 * Loads B2B partners, leads and an optional license in one suspend call and shows them as a
 * scrolling column of elevated cards. LiveB2b builds that call and passes it to LiveLoader, which
 * hands the resulting Triple to B2bScreen. B2bScreen shows the license card when one exists, then
 * either a single empty-state card or lead cards followed by partner cards. Every card uses
 * pressFeedback, and lead and partner cards get staggerReveal indices that run on from leads into
 * partners. trustLabel and trustTone map a tier string to a display label and a tone.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.B2bLeadDto
import com.drarolix.core.model.B2bLicenseDto
import com.drarolix.core.model.B2bPartnerDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcStatusDot
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.delay

// ---------------------------------------------------------------------------
//  Живий екран B2B: завантаження партнерів + лідів + ліцензії через LiveLoader.
// ---------------------------------------------------------------------------

@Composable
fun LiveB2b(api: GcApi, modifier: Modifier = Modifier) {
    // Keyed on api, so recomposition reuses the same lambda instance and builds a new one only for
    // a different api.
    val loader = remember(api) {
        suspend {
            // The three requests run one after another, not concurrently, and an exception from
            // any of them leaves the lambda without producing a Triple.
            Triple(api.b2bPartners(), api.b2bLeads(), api.b2bLicense())
        }
    }
    // Destructures the Triple into the three screen inputs and ignores the lambda's second
    // parameter.
    LiveLoader("Завантажуємо партнерську мережу…", loader, modifier) { (partners, leads, license), _ ->
        B2bScreen(partners, leads, license)
    }
}

// ---------------------------------------------------------------------------
//  Ліцензія (за наявності), порожній стан або списки лідів і партнерів.
// ---------------------------------------------------------------------------

@Composable
internal fun B2bScreen(partners: List<B2bPartnerDto>, leads: List<B2bLeadDto>, license: B2bLicenseDto?) {
    val c = GcTheme.colors
    GcScreen {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GcSpace.xl)
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            LiveHeader(
                eyebrow = "ПАРТНЕРИ",
                title = "B2B",
                subtitle = "Перевірені сервіси, ліди й корпоративна ліцензія.",
            )

            // ── ЛІЦЕНЗІЯ (за наявності) ──
            if (license != null) {
                Text("ЛІЦЕНЗІЯ", style = GcTheme.type.label, color = c.fgMuted)
                // Only the license card has no staggerReveal index, so it stays outside the reveal
                // sequence that leads and partners share.
                GcCardElevated(
                    Modifier.fillMaxWidth().pressFeedback(),
                    glow = true,
                ) {
                    LicenseCard(license)
                }
            }

            // The empty card needs all three inputs empty or null; with a license but no leads or
            // partners, this is false and the else branch draws neither section, so only the
            // license card shows.
            if (partners.isEmpty() && leads.isEmpty() && license == null) {
                // ── ПОРОЖНЬО ──
                GcCardElevated(Modifier.fillMaxWidth().staggerReveal(0).pressFeedback()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GcStatusDot(GcTone.Info, pulse = true)
                        Spacer(Modifier.width(GcSpace.sm))
                        Text("МЕРЕЖА", style = GcTheme.type.label, color = c.fgMuted)
                    }
                    Spacer(Modifier.height(GcSpace.md))
                    Text("Партнерів поки немає", style = GcTheme.type.title)
                    Spacer(Modifier.height(GcSpace.xs))
                    Text(
                        "Перевірені сервіси, отримані ліди та корпоративна ліцензія з'являться тут, коли ви додасте зʼєднання з B2B-мережею.",
                        style = GcTheme.type.bodySm,
                        color = c.fgMuted,
                    )
                }
            } else {
                // ── ЛІДИ ──
                if (leads.isNotEmpty()) {
                    Text("ЛІДИ", style = GcTheme.type.label, color = c.fgMuted)
                    // Lead cards take reveal indices from 0 in list order.
                    leads.forEachIndexed { i, l ->
                        GcCardElevated(
                            Modifier.fillMaxWidth().staggerReveal(i).pressFeedback(),
                        ) { LeadCard(l) }
                    }
                }

                // ── ПАРТНЕРИ ──
                if (partners.isNotEmpty()) {
                    Text("ПАРТНЕРИ", style = GcTheme.type.label, color = c.fgMuted)
                    // Partner indices are offset by leads.size so the reveal order continues after
                    // the leads, e.g. with 3 leads the first partner gets index 3.
                    partners.forEachIndexed { i, p ->
                        GcCardElevated(
                            Modifier.fillMaxWidth().staggerReveal(leads.size + i).pressFeedback(),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                LiveDot()
                                Spacer(Modifier.width(GcSpace.sm))
                                Text(p.name, style = GcTheme.type.title)
                                Spacer(Modifier.weight(1f))
                                // Formats the rating with one decimal using the device's default
                                // locale, e.g. 4.25 becomes "★ 4.3", and the decimal separator may
                                // be a comma.
                                GcBadge("★ ${"%.1f".format(p.avgRating)}", GcTone.Warning)
                            }
                            Spacer(Modifier.height(GcSpace.xs))
                            // Weight, delivery percent and request count are inserted exactly as
                            // their toString gives them, with no rounding.
                            Text(
                                "Вага ${p.weight} · вчасно ${p.deliveryPercent}% · звернень ${p.requestsCount}",
                                style = GcTheme.type.bodySm,
                                color = c.fgMuted,
                            )
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
//  Staggered reveals + press feedback + live cues.
// ---------------------------------------------------------------------------

/** Press micro-interaction: scales down while pressed. */
@Composable
private fun Modifier.pressFeedback(min: Float = 0.985f): Modifier {
    // Press state lives in the composition of each modified element, so every card tracks its own
    // press.
    var pressed by remember { mutableStateOf(false) }
    // The scale moves between 1 and min, so the default 0.985 shrinks a pressed card by 1.5%.
    val s by animateFloatAsState(
        targetValue = if (pressed) min else 1f,
        animationSpec = GcMotion.snappy(),
        label = "pressFx",
    )
    // The scale is read inside the graphicsLayer block, so each animation frame updates only the
    // layer and does not re-run layout.
    return this.graphicsLayer { scaleX = s; scaleY = s }
        .pointerInput(Unit) {
            // With key Unit the pointer loop is never restarted by recomposition and runs until
            // the element leaves the composition and its coroutine is cancelled.
            awaitPointerEventScope {
                while (true) {
                    val e = awaitPointerEvent()
                    // Every pointer event, moves included, recomputes the flag as true while any
                    // pointer is down; the changes are not consumed, so other gesture handlers
                    // still receive them.
                    pressed = e.changes.any { it.pressed }
                }
            }
        }
}

/** Gentle breathing live dot. Cadence ~1150ms; the graphicsLayer
 *  alpha-mutation only invalidates the draw phase per frame (not recomposition). */
@Composable
internal fun LiveDot() {
    val c = GcTheme.colors
    val t = androidx.compose.animation.core.rememberInfiniteTransition(label = "live")
    // Alpha runs from 0.35 to 1 and back, so one full fade-in and fade-out cycle takes 2300 ms.
    val a by t.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1150), RepeatMode.Reverse), label = "liveAlpha",
    )
    // graphicsLayer comes before clip and background, so the alpha applies to the drawn circle.
    Box(
        Modifier
            .size(6.dp)
            .graphicsLayer { alpha = a }
            .clip(CircleShape)
            .background(c.success),
    )
}

/**
 * Matching ignores case, so "GOLD" gives "Gold", and any value other than gold or silver is
 * labelled Bronze.
 */
internal fun trustLabel(t: String): String = when (t.lowercase()) {
    "gold" -> "Gold"
    "silver" -> "Silver"
    else -> "Bronze"
}

/**
 * Only "gold", in any case, maps to Accent; silver and every other tier share Neutral.
 */
internal fun trustTone(t: String): GcTone = when (t.lowercase()) {
    "gold" -> GcTone.Accent
    "silver" -> GcTone.Neutral
    else -> GcTone.Neutral
}
