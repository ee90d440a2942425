/*
 * Builds the view model for the vehicle cockpit screen, along with the text formatting it needs.
 * cockpitDataFrom takes nullable live models and turns them into display rows. Maintenance
 * predictions become rule rows, the first OBD event becomes the diagnostics card, and spending
 * totals become a headline and subtitle. Active deadlines become at most four rows, and insights
 * map one-to-one through insightUi. groupThousands, kmText and money are shared formatters, while
 * daysUntil reads the device clock and time zone, so deadline texts change from day to day.
 * demoCockpitData returns a fixed instance with every section filled.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.Deadline
import com.drarolix.core.model.Insight
import com.drarolix.core.model.MaintenanceSummary
import com.drarolix.core.model.ObdEvent
import com.drarolix.core.model.SpendingSummary
import com.drarolix.core.model.Vehicle
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcTone
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Flat snapshot of everything the cockpit shows. The four counts come straight from the
 * maintenance summary. cockpitDataFrom always leaves avgConsumptionText, monthlyKm,
 * activityMonths, lastServiceText, nextDueText and spendBreakdown null, empty or zero; only the
 * demo fills them.
 */
data class CockpitData(
    // Hero / identity
    val vehicleLabel: String,
    val yearFuel: String,
    val generation: String?,
    val vin: String?,
    val plate: String?,
    val colorLabel: String?,
    val isElectric: Boolean,
    val odometerText: String,
    // Health rules summary
    val due: Int, val soon: Int, val ok: Int, val unknown: Int,
    // Insights
    val insights: List<InsightUi>,
    // Rules
    val rules: List<RuleUi>,
    // What's Next forecast
    val avgConsumptionText: String?,
    val monthlyKm: List<Float>,
    val activityMonths: Int,
    val lastServiceText: String?,
    val nextDueText: String?,
    // Diagnostics
    val diag: DiagUi?,
    // Spending
    val spendTotalText: String?,
    val spendSubtitle: String,
    val spendBreakdown: List<SpendUi>,
    // Calendar
    val deadlines: List<DeadlineUi>,
)

// --- Helpers ---

/** Digits of [n] grouped in threes with a no-break space, keeping the sign. */
fun groupThousands(n: Long): String {
    /**
     * Works on the magnitude so the minus sign is not counted as a digit; the sign is added back
     * at the end.
     */
    val s = kotlin.math.abs(n).toString()
    val sb = StringBuilder()
    /**
     * A separator goes before index i when the digits left from i are a multiple of three, e.g.
     * "1234567" (length 7) gets one before i=1 and i=4, giving "1 234 567".
     */
    s.forEachIndexed { i, c ->
        if (i > 0 && (s.length - i) % 3 == 0) sb.append('\u00A0') // non-breaking thousands group
        sb.append(c)
    }
    /**
     * e.g. -1234 gives "-1 234", while 999 stays "999" with no separator.
     */
    return (if (n < 0) "-" else "") + sb.toString()
}

/** Odometer text style: "278 000 км" (nbsp thousands), or "—" when unknown. */
fun kmText(n: Long?): String =
    n?.let { "${groupThousands(it)} км" } ?: "—"

/** Short currency symbol for the breakdown (Ukrainian-first): ISO → ₴/zł/$/€/£. */
fun currencySymbol(code: String): String = when (code.uppercase()) {
    "UAH" -> "₴"; "PLN" -> "zł"; "USD" -> "$"; "EUR" -> "€"; "GBP" -> "£"
    else -> code // unknown → show the raw ISO code rather than hide it
}

/** "12 480 ₴" from an amount + currency (digits grouped with a no-break space). */
fun money(amount: Double, code: String): String {
    // kotlin.math.round sends ties to the even integer, so 12.5 shows as 12 and 13.5 as 14;
    // 12479.6 becomes "12 480 ₴".
    val n = kotlin.math.round(amount).toLong() // fraction dropped
    // The no-break space keeps the number and its symbol on one line.
    return "${groupThousands(n)}\u00A0${currencySymbol(code)}"
}

/** Fuel-type label for the vehicle line (Ukrainian). */
fun fuelLabelUk(raw: String?): String = when {
    // A missing fuel type gets the same petrol label as an unrecognised one.
    raw == null -> "Бензин"
    // Substring checks on the lowercased value run in this order, so a value containing both
    // "electric" and "hybrid" is labelled Електро.
    raw.lowercase().contains("electr") -> "Електро"
    raw.lowercase().contains("diesel") -> "Дизель"
    raw.lowercase().contains("hybrid") -> "Гібрид"
    raw.lowercase().contains("lpg") || raw.lowercase().contains("propan") ||
        raw.lowercase().contains("cng") -> "Газ"
    else -> "Бензин"
}

/** Ukrainian name for a maintenance rule category. */
private fun ruleNameUk(category: String): String = when (category) {
    "oil" -> "Моторна олива"
    "filters" -> "Повітряний фільтр"
    "brakes" -> "Гальмівні колодки"
    "coolant" -> "Антифриз"
    "transmission" -> "Олива АКПП"
    "battery" -> "АКБ"
    "spark_plugs" -> "Свічки запалювання"
    else -> category.replaceFirstChar { it.uppercase() }
}

/** Ukrainian label for a deadline type. */
fun deadlineTypeUk(type: String): String = when (type) {
    "insurance" -> "Страхування"
    "inspection" -> "Техогляд"
    "license" -> "Права"
    "tax" -> "Податок"
    "warranty" -> "Гарантія"
    "recall" -> "Відкликання"
    "fine" -> "Штраф"
    else -> type.replaceFirstChar { it.uppercase() }
}

/** Days from today until an ISO due date (null when unparseable). */
private fun daysUntil(iso: String): Int? {
    // Only the first ten characters are parsed, so a date-time string keeps just its date part. A
    // parse failure gives null, which drops that deadline in cockpitDataFrom.
    val due = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return null
    // "Today" uses the device's default time zone, so the result can shift by a day between zones.
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    // Negative when the date has passed, zero on the due day itself.
    return due.toEpochDays() - today.toEpochDays()
}

/** "за 5 дн" / "завтра" / "сьогодні" / "за 3 міс" / "прострочено". */
private fun dueInText(days: Int): String = when {
    days < 0 -> "прострочено"
    days == 0 -> "сьогодні"
    days == 1 -> "завтра"
    // From 45 days on, whole months are shown by integer division by 30, so 45 and 59 both give
    // "за 1 міс" and 60 gives "за 2 міс".
    days < 45 -> "за $days дн"
    else -> "за ${days / 30} міс"
}

/**
 * Overdue (negative) days also fall under the first branch and get Danger; 8 to 30 days give
 * Warning.
 */
fun deadlineTone(days: Int): GcTone = when {
    days <= 7 -> GcTone.Danger
    days <= 30 -> GcTone.Warning
    else -> GcTone.Neutral
}

private fun insightUi(ins: Insight): InsightUi {
    // Any severity other than "danger" or "warn", including unknown ones, shows as Info.
    val tone = when (ins.severity) {
        "danger" -> GcTone.Danger
        "warn" -> GcTone.Warning
        else -> GcTone.Info
    }
    // The "title" param is preferred over "name"; this text feeds the deadline and event messages
    // and the fallback branch.
    val title = ins.paramString("title") ?: ins.paramString("name")
    // Icon and message are chosen by kind. For an unknown kind with no title, the kind itself is
    // shown with underscores turned into spaces and the first letter capitalised, e.g.
    // "tyre_check" gives "Tyre check".
    val (icon, message) = when (ins.kind) {
        "obd_faults" -> GcIconKind.Zap to "Виявлено несправності OBD" +
            (ins.paramString("code")?.let { " ($it)" } ?: "")
        "spending_spike" -> GcIconKind.Receipt to "Сплеск витрат цього місяця"
        "deadline_overdue" -> GcIconKind.ShieldAlert to "Прострочено: ${title ?: "дедлайн"}"
        "deadline_soon", "event_soon" -> GcIconKind.CalendarClock to "Скоро: ${title ?: "подія"}"
        "fuel_price_rise" -> GcIconKind.Fuel to "Ціна на пальне зросла"
        "fuel_price_drop" -> GcIconKind.Fuel to "Ціна на пальне впала"
        "fuel_gap" -> GcIconKind.Fuel to "Давно не було заправок"
        else -> GcIconKind.Sparkles to (title ?: ins.kind.replace('_', ' ')
            .replaceFirstChar { it.uppercase() })
    }
    return InsightUi(icon, message, tone)
}

/**
 * Map live models into [CockpitData]. Rules come from the maintenance predictions, diagnostics
 * from the first [obd] event, and up to four active [deadlines] sorted by due date. Fields the
 * live model can't provide (spend breakdown, trend, next-due date) are left null/empty.
 */
fun cockpitDataFrom(
    vehicle: Vehicle?,
    maint: MaintenanceSummary?,
    spend: SpendingSummary?,
    deadlines: List<Deadline>,
    obd: List<ObdEvent>,
    insights: List<Insight>,
): CockpitData {
    // A null summary or null predictions gives no rule rows at all.
    val predictions = maint?.predictions.orEmpty()

    // One row per prediction, kept in prediction order.
    val rules = predictions.map { p ->
        val tone = when {
            // noRecord is checked before status, so a prediction with no record stays Neutral
            // whatever its status says.
            p.noRecord -> GcTone.Neutral
            p.status == "due" -> GcTone.Danger
            p.status == "soon" -> GcTone.Warning
            else -> GcTone.Success
        }
        // Remaining km wins over remaining days when both exist, e.g. remainingKm 6500 gives
        // "через 6 500 км".
        val dueText = when {
            p.noRecord -> "Немає запису"
            p.status == "due" -> "Прострочено"
            p.remainingKm != null -> "через ${kmText(p.remainingKm)}"
            p.remainingDays != null -> "за ${p.remainingDays} дн"
            else -> "—"
        }
        val lastService = p.lastServiceOdometerKm?.let { "ост.: ${kmText(it)}" } ?: "—"
        // Unknown categories fall back to the raw category with its first letter capitalised.
        RuleUi(ruleNameUk(p.category), dueText, tone, lastService)
    }

    // Diagnostics from the first OBD event, if any.
    val latest = obd.firstOrNull()
    // With no OBD events the diagnostics card is null. Power percent is rounded to an int, an
    // empty DTC list becomes null through ifBlank, and the scan time is cut to its first ten
    // characters.
    val diag = latest?.let {
        DiagUi(
            powerPct = it.health.estimatedPowerPct?.let { pct -> kotlin.math.round(pct).toInt() },
            dtc = it.dtcCodes
                .joinToString(", ") { dtc -> dtc.code }.ifBlank { null },
            lastScan = it.at?.let { at -> "Останнє сканування: ${at.take(10)}" },
        )
    }

    // Spend: headline total from the primary currency + a secondary line for the
    // remaining currencies.
    val primary = spend?.totals?.firstOrNull()
    // The headline uses the first total only and is null when spending is missing or has no
    // totals.
    val spendTotal = primary?.let { money(it.amount, it.code) }
    // The remaining currencies are joined with " · ". With zero or one total, the joined text is
    // blank, so the subtitle falls back to "усі витрати".
    val spendMonth = spend?.totals?.drop(1)
        ?.joinToString(" · ") { money(it.amount, it.code) }
        ?.ifBlank { null } ?: "усі витрати"

    // Only "active" deadlines with a parseable date are kept. Sorting by days puts the most
    // overdue first, and only four rows survive. A blank title falls back to the type label.
    val deadlineRows = deadlines
        .filter { it.status == "active" }
        .mapNotNull { d -> daysUntil(d.dueDate)?.let { d to it } }
        .sortedBy { it.second }
        .take(4)
        .map { (d, days) ->
            DeadlineUi(
                title = d.title?.takeIf { it.isNotBlank() } ?: deadlineTypeUk(d.deadlineType),
                type = deadlineTypeUk(d.deadlineType),
                due = dueInText(days),
                tone = deadlineTone(days),
            )
        }

    // fuelLabelUk never returns null, so the line always has a fuel label, and the year is simply
    // omitted when absent, e.g. "2006 · Бензин" or just "Бензин".
    val yearFuel = listOfNotNull(vehicle?.year?.toString(), fuelLabelUk(vehicle?.fuelType))
        .joinToString(" · ")

    // With no vehicle, the label falls back to "Твоє авто", the odometer shows "—" and isElectric
    // is false; the maintenance counts default to zero.
    return CockpitData(
        vehicleLabel = vehicle?.label ?: "Твоє авто",
        yearFuel = yearFuel,
        generation = vehicle?.generation,
        vin = vehicle?.vin,
        plate = vehicle?.plate,
        colorLabel = vehicle?.color,
        isElectric = vehicle?.isElectric == true,
        odometerText = kmText(vehicle?.odometerKm),

        due = maint?.due ?: 0,
        soon = maint?.soon ?: 0,
        ok = maint?.ok ?: 0,
        unknown = maint?.unknown ?: 0,

        insights = insights.map { insightUi(it) },
        rules = rules,

        avgConsumptionText = null,
        monthlyKm = emptyList(),
        activityMonths = 0,
        lastServiceText = null,
        nextDueText = null,

        diag = diag,

        spendTotalText = spendTotal,
        spendSubtitle = spendMonth,
        spendBreakdown = emptyList(),

        deadlines = deadlineRows,
    )
}

/** Demo dataset for the demo mode (Mercedes-Benz CLS 500, 2006). */
fun demoCockpitData(): CockpitData = CockpitData(
    vehicleLabel = "Mercedes-Benz CLS 500",
    yearFuel = "2006 · Бензин",
    generation = "C219",
    vin = "WDD2193751A045218",
    plate = "\u041a\u04107802\u0406\u0415",
    colorLabel = "Обсидіановий чорний металік",
    isElectric = false,
    odometerText = "278\u00A0000 км",
    due = 1, soon = 2, ok = 8, unknown = 0,
    insights = listOf(
        InsightUi(GcIconKind.ShieldAlert, "Поліс ОСЦПВ спливає за 5 днів", GcTone.Danger),
        InsightUi(GcIconKind.Zap, "Знайдено помилку P0106 — датчик тиску впуску (MAP)", GcTone.Warning),
        InsightUi(GcIconKind.Fuel, "A95 подешевшав на 1.20 ₴/л цього тижня", GcTone.Info),
    ),
    rules = listOf(
        RuleUi("Моторна олива", "Прострочено", GcTone.Danger, "ост.: 272 500 км"),
        RuleUi("Гальмівна рідина", "через 800 км", GcTone.Warning, "ост.: 265 000 км"),
        RuleUi("Ремінь ГРМ", "через 2 міс", GcTone.Warning, "ост.: 210 000 км"),
        RuleUi("Повітряний фільтр", "через 6 500 км", GcTone.Success, "ост.: 271 500 км"),
        RuleUi("Свічки запалювання", "через 18 000 км", GcTone.Success, "ост.: 260 000 км"),
        RuleUi("Гальмівні колодки", "через 12 000 км", GcTone.Success, "ост.: 266 000 км"),
        RuleUi("Олива АКПП", "через 22 000 км", GcTone.Success, "ост.: 256 000 км"),
        RuleUi("Антифриз", "Немає запису", GcTone.Neutral, "—"),
    ),
    avgConsumptionText = "42 км/добу",
    monthlyKm = listOf(268000f, 270100f, 271800f, 273500f, 275200f, 276600f, 278000f, 279260f, 281780f),
    activityMonths = 2,
    lastServiceText = "279 260 км",
    nextDueText = "281 780 км",
    diag = DiagUi(88, "P0106", "Останнє сканування: 2 год тому"),
    spendTotalText = "12\u00A0480 ₴",
    spendSubtitle = "за останні 90 днів",
    spendBreakdown = listOf(
        SpendUi("Паливо", "6 200 ₴", 1.00f),
        SpendUi("ТО", "3 400 ₴", 0.55f),
        SpendUi("Запчастини", "1 980 ₴", 0.32f),
        SpendUi("Страхування", "900 ₴", 0.15f),
    ),
    deadlines = listOf(
        DeadlineUi("Поліс ОСЦПВ", "Страхування", "за 5 днів", GcTone.Danger),
        DeadlineUi("Техогляд", "Держпослуга", "за 3 тижні", GcTone.Warning),
        DeadlineUi("Продовження гарантії", "Сервіс", "за 4 місяці", GcTone.Neutral),
    ),
)
