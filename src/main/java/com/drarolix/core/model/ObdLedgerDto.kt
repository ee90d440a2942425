/*
 * Holds a serializable ledger of sessions with flags and odometer values; computed properties read
 * the last session or repeat existing fields.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ObdLedgerDto(
    val verified:         Boolean?,
    val sessions:         List<ObdLedgerSessionDto>,
    val flags:            List<String>,
    val isSuspicious:     Boolean,
    val latestOdometerKm: Long?,
    val ledgerMaxKm:      Long?,
) {
    val totalRecords: Int get() = sessions.size
    /**
     * These last-session getters return null when sessions is empty, because lastOrNull yields
     * null.
     */
    val lastSequence: Long? get() = sessions.lastOrNull()?.sequenceNo
    val lastRecordAt: String? get() = sessions.lastOrNull()?.occurredAt
    val lastRecordKind: String? get() = sessions.lastOrNull()?.recordKind
    val tampering: Boolean get() = isSuspicious
    val tamperingFlags: List<String> get() = flags
}
