/*
 * Sends the billing alerts flag through the API and silently drops any failure.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.net.GcApi

suspend fun updateBillingAlertsEnabled(api: GcApi, enabled: Boolean) { runCatching { api.updateNotificationPref("billing_alerts_enabled", enabled) } }
