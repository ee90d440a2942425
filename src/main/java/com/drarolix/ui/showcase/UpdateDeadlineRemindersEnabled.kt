/*
 * Sends the deadline reminders flag through the API, silently dropping any failure.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.net.GcApi

suspend fun updateDeadlineRemindersEnabled(api: GcApi, enabled: Boolean) { runCatching { api.updateNotificationPref("deadline_reminders_enabled", enabled) } }
