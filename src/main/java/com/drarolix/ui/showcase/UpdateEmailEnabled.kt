/*
 * Sends the email notification flag through the API, silently dropping failures.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.net.GcApi

suspend fun updateEmailEnabled(api: GcApi, enabled: Boolean) { runCatching { api.updateNotificationPref("email_enabled", enabled) } }
