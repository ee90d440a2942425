package com.drarolix.ui.showcase

/** One fuel grade of a [fuelType], with its [key] and a [fallback] value. */
internal data class Grade(val label: String, val fuelType: String, val key: String, val fallback: Double)
