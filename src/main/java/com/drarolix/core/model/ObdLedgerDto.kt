package com.drarolix.core.model

/**
 * verified is a nullable Boolean with three states; isSuspicious is never null.
 */
data class ObdLedgerDto(
    val verified:         Boolean?,
    val sessions:         List<ObdLedgerSessionDto>,
    val flags:            List<String>,
    val isSuspicious:     Boolean,
    val latestOdometerKm: Long?,
    val ledgerMaxKm:      Long?,
)
