package com.drarolix.core.model

/**
 * Only deadlineRemindersEnabled has a default; every other flag must be passed explicitly.
 */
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
