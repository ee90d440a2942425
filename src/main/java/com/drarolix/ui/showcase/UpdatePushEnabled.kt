/*
 * Sends the push notification flag through the API, silently dropping failures.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.net.GcApi

suspend fun updatePushEnabled(api: GcApi, enabled: Boolean) { runCatching { api.updateNotificationPref("push_enabled", enabled) } }
