/*
 * Launches MainActivity on a fresh install and again with a saved token. Each test checks which
 * screen the app lands on by waiting up to 20 s for a marker node.
 */
package com.drarolix.android

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarolix.core.net.StandIn
import com.drarolix.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity started as the launcher starts it, on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activity that sets the content
     * itself.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun firstStartLandsOnTheSignInScreen() {
        AndroidKeyStoreStandIn.install()
        StandIn.client()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Boltwise").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun relaunchWithAStoredTokenSkipsSignIn() {
        AndroidKeyStoreStandIn.install()
        val (api, session) = runBlocking { StandIn.account() }
        runBlocking {
            api.createVehicle("Skoda", "Octavia", 2019, "AA1234BB")
            // The vehicle and the saved token are in place before launch, so MainActivity finds a
            // signed-in account with a car on its first read.
            AndroidTokenStore(ApplicationProvider.getApplicationContext<Context>()).set(session.token)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Усі розділи").fetchSemanticsNodes().isNotEmpty() }
            // Checked only after the main screen's content description has appeared, so the
            // sign-in text is really absent rather than just not drawn yet.
            check(rule.onAllNodesWithText("Boltwise").fetchSemanticsNodes().isEmpty())
        }
    }
}
