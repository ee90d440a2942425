/*
 * Holds the values from one scan: each reading is nullable and defaults to null, and the code list
 * defaults to empty.
 */
package com.drarolix.android.obd

data class ObdSnapshot(
    val protocol: String? = null,
    val rpm: Int? = null,
    val speedKmh: Int? = null,
    val coolantC: Int? = null,
    val intakeC: Int? = null,
    val throttlePct: Int? = null,
    val voltage: Double? = null,
    val dtcs: List<String> = emptyList(),
)
