package com.drarolix.ui.showcase

/** One selectable fuel category. [code] is the type stored on records;
 *  [label] is shown. */
data class FuelOpt(val code: String, val label: String)
