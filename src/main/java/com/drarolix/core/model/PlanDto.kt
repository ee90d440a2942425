/*
 * Describes one plan with a Double price, a String-to-Long limits map and a highlight flag.
 */
package com.drarolix.core.model

data class PlanDto(
    val code: String,
    val name: String,
    val description: String?,
    val billingPeriod: String,
    val currency: String,
    val priceAmount: Double,
    val limits: Map<String, Long>,
    val highlight: Boolean
)
