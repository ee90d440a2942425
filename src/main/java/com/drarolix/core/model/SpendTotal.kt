/*
 * Decodes one spending total and always exposes a non-null code and amount.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpendTotal(
    @SerialName("currency_code") val currencyCode: String? = null,
    val currency: String? = null,
    @SerialName("total_amount") val totalAmount: String? = null,
) {
    /**
     * Prefers currency_code over currency, else UAH.
     */
    val code: String get() = currencyCode ?: currency ?: "UAH"
    /**
     * Missing or unparseable text like "abc" gives 0.0.
     */
    val amount: Double get() = totalAmount?.toDoubleOrNull() ?: 0.0
}
