/*
 * Maps each PidKind to the widget a new card gets by default, grouping signals by renderer.
 * DefaultLayouts.sig uses it for every card except the 2×2 RPM tiles. Any kind not named here,
 * such as SPEED, gets BIGNUM.
 */
package com.drarolix.core.obd

/** Дефолтный вид для сигнала. */
fun defaultViewFor(kind: PidKind): CardViewType = when (kind) {
    PidKind.RPM -> CardViewType.RADIAL
    PidKind.MAP, PidKind.BARO, PidKind.FUEL_RAIL_PRESSURE -> CardViewType.RADIAL
    PidKind.COOLANT, PidKind.OIL_TEMP, PidKind.TRANS_TEMP,
    PidKind.INTAKE_TEMP, PidKind.AMBIENT_TEMP, PidKind.CATALYST_TEMP -> CardViewType.THERMO
    PidKind.SHORT_TRIM_1, PidKind.LONG_TRIM_1,
    PidKind.SHORT_TRIM_2, PidKind.LONG_TRIM_2, PidKind.TIMING_ADV -> CardViewType.BIPOLAR
    PidKind.ENGINE_LOAD, PidKind.THROTTLE, PidKind.ACCEL_PEDAL,
    PidKind.COMMANDED_EGR, PidKind.EVAP_PURGE, PidKind.FUEL_LEVEL -> CardViewType.RING
    // Only O2_B1S1 gets LAMBDA; the other kinds fall to the else branch.
    PidKind.O2_B1S1 -> CardViewType.LAMBDA
    PidKind.MAF -> CardViewType.FLOW
    PidKind.CONTROL_VOLTAGE -> CardViewType.BATTERY
    else -> CardViewType.BIGNUM
}
