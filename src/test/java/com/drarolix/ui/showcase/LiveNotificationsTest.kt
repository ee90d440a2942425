/*
 * Sends a test notification from LiveNotifications, then opens the screen again to see it unread,
 * and tapping it marks it read. The visit counter keys the screen. Bumping it inside runOnIdle
 * throws away the composed screen, which then loads the list anew, as if the user left and came
 * back.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.drarolix.core.net.StandIn
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveNotificationsTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun aTestNotificationArrivesAndIsMarkedRead() {
        val (api, _) = runBlocking { StandIn.account() }
        // Each visit to the screen loads the list afresh.
        var visit by mutableStateOf(0)
        rule.setContent { DraroLixTheme("dark") { key(visit) { LiveNotifications(api) } } }

        rule.waitForText("Надіслати тестове").performClick()
        // The backend is polled first, so the reload below cannot run before the notification has
        // been delivered.
        rule.waitUntil(10_000) { runBlocking { api.notifications() }.isNotEmpty() }
        rule.runOnIdle { visit++ }
        rule.waitForText("1 непрочитане")
        rule.waitForText("Тестове сповіщення").performClick()
        rule.waitForText("Усе прочитано — чисто.")
        // The screen's all-read message is not enough on its own; the backend must also hold no
        // unread notification.
        rule.waitUntil(10_000) { runBlocking { api.notifications() }.none { it.unread } }
    }
}
