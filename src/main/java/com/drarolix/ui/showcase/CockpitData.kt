package com.drarolix.ui.showcase

/**
 * Display-ready snapshot for the cockpit screen. Text fields hold formatted strings. Nullable
 * fields mark details or whole sections that may be absent.
 */
data class CockpitData(
    // Hero / identity
    val title: String,
    val yearFuel: String,
    val generation: String?,
    val vin: String?,
    val plate: String?,
    val color: String?,
    val fuelIsElectric: Boolean,
    val odometer: String,
    // Health rules summary
    val due: Int, val soon: Int, val ok: Int, val unknown: Int,
    // Insights
    val insights: List<InsightUi>,
    // Rules
    val rules: List<RuleUi>,
    // What's Next forecast
    val forecastPerDay: String?,
    val forecastSeries: List<Float>,
    val forecastProjected: Int,
    val forecast30: String?,
    val forecast90: String?,
    // Diagnostics
    val diag: DiagUi?,
    // Spending
    val spendTotal: String?,
    val spendSubtitle: String,
    val spendCategories: List<SpendUi>,
    // Calendar
    val deadlines: List<DeadlineUi>,
)
