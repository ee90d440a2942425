/*
 * Declares twenty-eight kinds of PID reading as enum constants, with CUSTOM the only one not named
 * after a specific measured quantity.
 */
package com.drarolix.core.obd

enum class PidKind {
    RPM, SPEED, COOLANT, INTAKE_TEMP, THROTTLE, ENGINE_LOAD, MAF, MAP,
    TIMING_ADV, FUEL_LEVEL, SHORT_TRIM_1, LONG_TRIM_1, SHORT_TRIM_2, LONG_TRIM_2,
    O2_B1S1, CONTROL_VOLTAGE, AMBIENT_TEMP, BARO, FUEL_RAIL_PRESSURE,
    OIL_TEMP, ACCEL_PEDAL, COMMANDED_EGR, EVAP_PURGE,
    CATALYST_TEMP, DISTANCE_MIL, RUN_TIME,
    TRANS_TEMP,
    CUSTOM,
}
