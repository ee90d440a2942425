package com.drarolix.ui.showcase

/** Summary figures and history rows for one fuel type. */
data class FuelData(
    val totalSpent: String,
    val totalQty: String,
    val avgPrice: String,
    val count: Int,              // number of records
    val rows: List<FuelRow>,
)
