/*
 * Holds one category's spend total, its line count and currency, plus a numeric view of the
 * amount.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpendCategory(
    val category: String = "uncategorized",
    @SerialName("currency_code") val currencyCode: String = "UAH",
    @SerialName("total_amount") val totalAmount: String? = null,
    @SerialName("line_count") val lineCount: Int = 0,
) {
    /**
     * Parses the string total on every read; a null total or text that isn't a number yields 0.0.
     */
    val amount: Double get() = totalAmount?.toDoubleOrNull() ?: 0.0
}
