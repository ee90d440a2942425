/*
 * Carries seven notification and consent on/off flags as one serializable value, and every flag
 * except deadlineRemindersEnabled must be supplied.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats deadlineRemindersEnabled as optional, so input that lacks it
 * decodes that flag as true.
 */
@Serializable
data class NotificationPrefsDto(
    val pushEnabled: Boolean,
    val emailEnabled: Boolean,
    val maintenanceRemindersEnabled: Boolean,
    val receiptUpdatesEnabled: Boolean,
    val billingAlertsEnabled: Boolean,
    val marketingConsent: Boolean,
    // Defaults true.
    val deadlineRemindersEnabled: Boolean = true,
)
