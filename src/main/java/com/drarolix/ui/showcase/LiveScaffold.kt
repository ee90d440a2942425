/*
 * Shared Compose screens for loading, error and header states, plus helpers that format dates,
 * money and Ukrainian plurals. LiveLoader runs a suspend loader and shows one of three things:
 * LiveMessage with a retry button on failure, LiveLoading while waiting, or the caller's content.
 * That content receives a reload callback that bumps a retry counter. The date helpers build on
 * each other: parseIsoDate feeds daysUntilToday and formatIsoDate, and relativeDueLabel combines
 * daysUntilToday with plural.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.todayIn

// Shared chrome for live screens: loading, error and header.

@Composable
fun <T> LiveLoader(
    loadingLabel: String,
    load: suspend () -> T,
    modifier: Modifier = Modifier,
    content: @Composable (T, onReload: () -> Unit) -> Unit,
) {
    // Loaded value and error text are remembered across recompositions; at most one should be
    // non-null once a load finishes.
    var data by remember { mutableStateOf<T?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Counter whose only job is to restart the effect; both the error button and the content's
    // onReload increment it.
    var retry by remember { mutableStateOf(0) }
    // Keyed on retry, so each increment cancels any running load and starts a fresh one.
    LaunchedEffect(retry) {
        // Both are cleared first so a reload shows the spinner instead of stale data or an old
        // error.
        err = null
        data = null
        try {
            data = load()
        } catch (e: Throwable) {
            // A null exception message falls back to a generic Ukrainian text, so the error branch
            // always gets a string.
            err = e.message ?: "Не вдалося завантажити дані"
        }
    }
    // Delegated state is copied into locals so the when branches can smart-cast them to non-null.
    val e = err
    val d = data
    // Error is checked before data, so a failure shows the retry message rather than a spinner.
    when {
        e != null -> LiveMessage(
            GcIconKind.ShieldAlert, "Не вдалося завантажити", e,
            actionLabel = "Спробувати ще", onAction = { retry++ }, modifier = modifier,
        )
        d == null -> LiveLoading(loadingLabel, modifier)
        else -> content(d) { retry++ }
    }
}

@Composable
fun LiveLoading(label: String, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    GcScreen(modifier) {
        Column(
            Modifier.fillMaxSize().padding(GcSpace.xxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = c.accent, strokeWidth = 3.dp, modifier = Modifier.size(38.dp))
            Spacer(Modifier.height(GcSpace.lg))
            Text(label, color = c.fgSubtle, style = GcTheme.type.body)
        }
    }
}

@Composable
fun LiveMessage(
    icon: GcIconKind,
    title: String,
    subtitle: String?,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    GcScreen(modifier) {
        Column(
            Modifier.fillMaxSize().padding(GcSpace.xxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GcIcon(icon, tint = c.fgSubtle, size = 38.dp)
            Spacer(Modifier.height(GcSpace.md))
            Text(title, color = c.fg, textAlign = TextAlign.Center, style = GcTheme.type.heading)
            // Null and blank subtitles are both skipped, together with their spacer.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(subtitle, color = c.fgSubtle, textAlign = TextAlign.Center, style = GcTheme.type.caption)
            }
            if (actionLabel != null) {
                Spacer(Modifier.height(GcSpace.lg))
                GcButton(actionLabel, onAction, variant = GcButtonVariant.Secondary)
            }
        }
    }
}

/** Заголовок: eyebrow / title / subtitle. */
@Composable
fun LiveHeader(eyebrow: String, title: String, subtitle: String? = null) {
    val c = GcTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(eyebrow, color = c.accent, style = GcTheme.type.caption)
        Text(title, color = c.fg, style = GcTheme.type.display)
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = c.fgSubtle, style = GcTheme.type.body)
    }
}

// --- date / format helpers ---

fun parseIsoDate(raw: String?): LocalDate? {
    if (raw.isNullOrBlank()) return null
    // Only the first ten characters are parsed, so a timestamp such as 2024-03-05T10:00Z reads as
    // 2024-03-05; malformed input gives null instead of throwing.
    return runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()
}

fun daysUntilToday(raw: String?): Int? {
    val d = parseIsoDate(raw) ?: return null
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    // Positive when the date is in the future: today on the 10th and a date on the 13th gives 3, a
    // date on the 8th gives -2. Today is taken in the device's time zone.
    return today.daysUntil(d)
}

fun formatIsoDate(raw: String?): String {
    // Unparseable input is shown as its first ten characters; null input shows a dash.
    val d = parseIsoDate(raw) ?: return raw?.take(10) ?: "—"
    // monthNumber is 1-based, hence the -1 index into MONTHS_UK; 2024-03-05 becomes "5 бер 2024".
    return "${d.dayOfMonth} ${MONTHS_UK[d.monthNumber - 1]} ${d.year}"
}

/** Людський статус строку: «за N днів» / «сьогодні» / «прострочено N днів». */
fun relativeDueLabel(raw: String?): String {
    // A missing or unparseable date yields a dash; a negative count is negated so overdue text
    // reads "прострочено 2 дні".
    val algoDays = daysUntilToday(raw) ?: return "—"
    return when {
        algoDays == 0 -> "сьогодні"
        algoDays > 0 -> "за $algoDays ${plural(algoDays, "день", "дні", "днів")}"
        else -> "прострочено ${-algoDays} ${plural(-algoDays, "день", "дні", "днів")}"
    }
}

/**
 * Matching ignores case; an unknown code is returned unchanged.
 */
fun curSymbol(code: String): String = when (code.uppercase()) {
    "UAH" -> "₴"; "USD" -> "$"; "EUR" -> "€"; "PLN" -> "zł"; "GBP" -> "£"
    else -> code
}

fun fmtMoney(v: Double): String {
    val neg = v < 0
    // The fraction is truncated, not rounded: 1234.99 keeps 1234.
    val whole = kotlin.math.abs(v).toLong()
    val s = whole.toString()
    val sb = StringBuilder()
    if (neg) sb.append('-')
    s.forEachIndexed { i, ch ->
        if (i > 0 && (s.length - i) % 3 == 0) sb.append(' ')
        sb.append(ch)
    }
    return sb.toString()
}

fun plural(n: Int, one: String, few: String, many: String): String {
    val n10 = n % 10
    val n100 = n % 100
    return when {
        // Teens are tested first so 11–14 take the many form despite ending in 1–4; 21 gives the
        // one form, 22 the few form and 25 the many form.
        n100 in 11..14 -> many
        n10 == 1 -> one
        n10 in 2..4 -> few
        else -> many
    }
}

private val MONTHS_UK = listOf(
    "січ", "лют", "бер", "квіт", "трав", "черв",
    "лип", "серп", "вер", "жовт", "лист", "груд",
)

/** [fmtMoney] for whole numbers such as kilometres. */
fun fmtMoney(v: Long): String = fmtMoney(v.toDouble())

/** Receiver form of [fmtMoney]. */
@JvmName("fmtMoneyReceiver")
fun Long.fmtMoney(): String = fmtMoney(this)
