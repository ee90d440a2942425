package com.drarolix.core.obd

/**
 * Per-signal health state — the diagnostic layer. Every value the app shows resolves to
 * one of these.
 */
enum class SignalState { IDEAL, GOOD, WATCH, WARN, CRITICAL, NODATA }

/**
 * Primary health bands for the signals that matter, keyed by PidKind.
 * A PidKind absent from this map has no fixed band → state GOOD.
 */
val DEFAULT_STATE_BANDS: Map<PidKind, StateBands> = mapOf(
    // Coolant
    PidKind.COOLANT to StateBands(ideal = 87.0..96.0, good = 80.0..102.0, watch = 70.0..106.0, safe = 55.0..112.0),
    // Oil temp
    PidKind.OIL_TEMP to StateBands(ideal = 90.0..110.0, good = 80.0..120.0, watch = 70.0..128.0, safe = 45.0..135.0),
    // Transmission temp
    PidKind.TRANS_TEMP to StateBands(ideal = 70.0..95.0, good = 60.0..105.0, watch = 50.0..115.0, safe = 30.0..130.0),
    // Intake air temp
    PidKind.INTAKE_TEMP to StateBands(ideal = 5.0..45.0, good = -5.0..55.0, watch = -15.0..65.0, safe = -30.0..80.0),
    // Catalyst temp: hot by nature, so the high end is loose.
    PidKind.CATALYST_TEMP to StateBands(ideal = 400.0..800.0, good = 300.0..880.0, watch = 200.0..950.0, safe = 100.0..1000.0),
    // Battery voltage — lower voltage is worse.
    PidKind.CONTROL_VOLTAGE to StateBands.lowerWorse(idealMin = 13.8, goodMin = 13.0, watchMin = 12.4, safeMin = 11.8),
    // Fuel %
    PidKind.FUEL_LEVEL to StateBands.lowerWorse(idealMin = 30.0, goodMin = 15.0, watchMin = 8.0, safeMin = 3.0),
    // Fuel trims (both banks identical): ±8% ideal → ±25% critical; sign tells lean/rich.
    PidKind.SHORT_TRIM_1 to StateBands(ideal = -8.0..8.0, good = -12.0..12.0, watch = -18.0..18.0, safe = -25.0..25.0),
    PidKind.LONG_TRIM_1 to StateBands(ideal = -8.0..8.0, good = -12.0..12.0, watch = -18.0..18.0, safe = -25.0..25.0),
    PidKind.SHORT_TRIM_2 to StateBands(ideal = -8.0..8.0, good = -12.0..12.0, watch = -18.0..18.0, safe = -25.0..25.0),
    PidKind.LONG_TRIM_2 to StateBands(ideal = -8.0..8.0, good = -12.0..12.0, watch = -18.0..18.0, safe = -25.0..25.0),
    // RPM bands
    PidKind.RPM to StateBands(ideal = 400.0..6000.0, good = 300.0..6300.0, watch = 250.0..6500.0, safe = 0.0..6800.0),
)

/**
 * Resolve a PID's health state for a value. [override] wins; else
 * [DEFAULT_STATE_BANDS]; else GOOD if no opinion.
 */
fun stateFor(kind: PidKind, value: Double?, override: StateBands? = null): SignalState {
    // A null value gives NODATA before any bands are consulted. signalConcerns only passes
    // non-null map values, so it never sees NODATA.
    if (value == null) return SignalState.NODATA
    // An override replaces the kind's default bands entirely and nothing is merged. A kind with
    // neither resolves GOOD, which isConcern treats as normal.
    val bands = override ?: DEFAULT_STATE_BANDS[kind] ?: return SignalState.GOOD
    // signalConcerns orders worst-first by SignalState ordinal. That relies on IDEAL through
    // CRITICAL being declared in rising severity.
    return bands.classify(value)
}

/** A signal should be surfaced to the rider (auto-flag) on any abnormal (>Good) state. */
val SignalState.isConcern: Boolean
    get() = this == SignalState.WATCH || this == SignalState.WARN || this == SignalState.CRITICAL

/**
 * All currently-abnormal signals in a PID snapshot, worst first.
 * Unknown-bands PIDs resolve GOOD and are excluded.
 */
fun signalConcerns(
    values: Map<PidKind, Double>,
    overrides: Map<PidKind, StateBands> = emptyMap(),
): List<Pair<PidKind, SignalState>> =
    values.mapNotNull { (k, v) -> stateFor(k, v, overrides[k]).let { s -> if (s.isConcern) k to s else null } }
        .sortedByDescending { it.second.ordinal }
