/*
 * Holds one vehicle's serialized maintenance predictions and counts them into status buckets,
 * recomputed on each read.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Maintenance predictions plus due/soon/ok/unknown buckets. */
@Serializable
data class MaintenanceSummary(
    val vehicle: Vehicle? = null,
    @SerialName("as_of") val asOf: String? = null,
    val predictions: List<MaintenancePrediction> = emptyList(),
) {
    /**
     * A prediction flagged noRecord counts only toward unknown, whatever its status; any other
     * status string falls in no bucket.
     */
    val due: Int get() = predictions.count { !it.noRecord && it.status == "due" }
    val soon: Int get() = predictions.count { !it.noRecord && it.status == "soon" }
    val ok: Int get() = predictions.count { !it.noRecord && it.status == "ok" }
    val unknown: Int get() = predictions.count { it.noRecord }
}
