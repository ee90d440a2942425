/*
 * Sends the maintenance reminders flag through the API; failures are caught and never reported.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.net.GcApi

suspend fun updateMaintenanceRemindersEnabled(api: GcApi, enabled: Boolean) { runCatching { api.updateNotificationPref("maintenance_reminders_enabled", enabled) } }
