/*
 * Sends the receipt updates flag through the API, silently dropping failures.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.net.GcApi

suspend fun updateReceiptUpdatesEnabled(api: GcApi, enabled: Boolean) { runCatching { api.updateNotificationPref("receipt_updates_enabled", enabled) } }
