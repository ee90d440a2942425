/*
 * Subscription state record; currency and period end may be null.
 */
package com.drarolix.core.model

data class SubscriptionDto(
    val planCode: String,
    val status: String,
    val currencyCode: String?,
    val currentPeriodEnd: String?,
    val renews: Boolean,
)
