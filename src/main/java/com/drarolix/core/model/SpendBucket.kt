/*
 * Holds one decoded spend total, keyed by period or month, with its currency code and amount kept
 * as strings.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any key still decodes.
 */
@Serializable
data class SpendBucket(
    val period: String? = null,
    val month: String? = null,
    @SerialName("currency_code") val currencyCode: String? = null,
    @SerialName("total_amount") val totalAmount: String? = null,
)
