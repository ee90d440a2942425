/*
 * Groups OBD events, RUL entries and an optional ledger under a vehicle id that may be null.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.ObdEventFullDto
import com.drarolix.core.model.ObdLedgerDto
import com.drarolix.core.model.ObdRulDto

class ObdHubData(
    val vehicleId: String?,
    val events: List<ObdEventFullDto>,
    val rul: List<ObdRulDto>,
    val ledger: ObdLedgerDto?,
)
