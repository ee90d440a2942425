package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A dated obligation of a vehicle (insurance, inspection, licence, tax, warranty, recall, fine).
 * `dueDate` is an ISO date; `status` is "active" until it is done or dismissed.
 */
@Serializable
data class Deadline(
    val id: String = "",
    @SerialName("vehicle_id") val vehicleId: String? = null,
    @SerialName("deadline_type") val deadlineType: String = "other",
    val title: String? = null,
    @SerialName("due_date") val dueDate: String = "",
    val status: String = "active",
    val source: String? = null,
)
