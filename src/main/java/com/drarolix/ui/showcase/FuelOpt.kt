package com.drarolix.ui.showcase

/** One selectable fuel category. [code] is the type stored on records;
 *  [label] is shown. */
data class FuelOpt(val code: String, val label: String)

/** The fuel types a vehicle can carry, in chip order; the first is the fallback for unknown codes. */
val FUELS = listOf(
    FuelOpt("gasoline", "Бензин"),
    FuelOpt("diesel", "Дизель"),
    FuelOpt("lpg", "Газ"),
    FuelOpt("hybrid", "Гібрид"),
    FuelOpt("electric", "Електро"),
)
