package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.net.GcApi

internal suspend fun saveEditedFuel(
    txId: String?,
    api: GcApi,
    qty: MutableState<String>,
    price: MutableState<String>,
    odo: MutableState<String>,
    station: MutableState<String>,
    saving: MutableState<Boolean>,
    onSaved: () -> Unit
) {
    // A comma counts as the decimal point, so "40,5" parses as 40.5. Text that won't parse becomes
    // null.
    val q = qty.value.replace(',', '.').toDoubleOrNull()
    val p = price.value.replace(',', '.').toDoubleOrNull()
    val ok = runCatching {
        // The total is sent only when both values parse, e.g. 40.0 × 52.5 = 2100.0.
        val total = if (q != null && p != null) q * p else null
        val odoV = odo.value.toLongOrNull()
        api.updateFuel(txId, q, p, total, odoV, station.value.trim().ifBlank { null })
    }.isSuccess
    // The saving flag is reset either way; a failed update keeps the sheet open with the entered
    // values, so it is not taken for saved and can be retried.
    saving.value = false
    if (ok) onSaved()
}
