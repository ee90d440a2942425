package com.drarolix.ui.showcase

/** One row of the fuel history list. */
data class FuelRow(
    val place: String,
    val date: String,
    val qty: String,
    val total: String,
    val price: String,
    val odo: String?,            // odometer reading, if known
    val id: String = "",         // store id
)
