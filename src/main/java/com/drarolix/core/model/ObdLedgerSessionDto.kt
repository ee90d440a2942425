/*
 * Serializable record holding a sequence number, a kind, an optional time and odometer reading,
 * and a list of codes.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ObdLedgerSessionDto(
    val sequenceNo: Long,
    val recordKind: String,
    val occurredAt: String?,
    val odometerKm: Long?,
    val dtcCodes: List<String>,
)
