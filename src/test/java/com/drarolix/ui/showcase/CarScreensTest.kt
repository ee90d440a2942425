/*
 * Exercises the car screens under Robolectric against accounts made by StandIn.account(). Each
 * test seeds vehicles through GcApi before composing a single Live screen. Interaction goes
 * through text: waitFor polls for a substring, and clickable picks the first clickable node
 * containing a text. Results are checked both on screen and by reading the data back through the
 * same api after the UI has saved it.
 */
package com.drarolix.ui.showcase

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.drarolix.core.net.GcApi
import com.drarolix.core.net.StandIn
import com.drarolix.core.net.png
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/** The car's screens, driven on the stand-in backend: cockpit, garage, catalogue, deadlines, organism. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CarScreensTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Allows up to 15 s and matches by substring, so a text inside a longer label also counts.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A text usually sits inside a clickable row, so the match requires both the text and a click
     * action; onFirst takes the first match when several qualify.
     */
    private fun clickable(text: String) = rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst()

    /** A new account with a Kia (88 000 km, active) and a diesel Golf (150 000 km). */
    private fun twoCars(): Pair<GcApi, List<String>> = runBlocking {
        val (api, _) = StandIn.account()
        val kia = api.createVehicle("Kia", "Ceed", 2019, "AA1234BB")
        val golf = api.createVehicle("Volkswagen", "Golf", 2015, "KA0002CC")
        // Only the fourth argument, the odometer, is set for the Kia; the Golf also gets the
        // sixth, its fuel type.
        api.updateVehicle(kia.id, null, null, 88_000, null, null)
        api.updateVehicle(golf.id, null, null, 150_000, null, "diesel")
        // ids holds the Kia first, then the Golf.
        api to listOf(kia.id, golf.id)
    }

    @Test
    fun cockpitShowsTheActiveCarAndSwitchesToTheOther() {
        val (api, _) = twoCars()
        var route: String? = null
        rule.setContent { DraroLixTheme("dark") { LiveCockpit(api, onNavigate = { route = it }) } }
        // Thousands are separated by a no-break space, U+00A0, not a plain space.
        waitFor("88\u00A0000 км")
        // Tapping the active car opens the switcher, recognised by its heading.
        clickable("Kia Ceed").performClick()
        waitFor("Активне авто")
        clickable("Volkswagen Golf").performClick()
        waitFor("150\u00A0000 км")
        // Year and fuel type of the switched car, with the diesel set in twoCars shown as its
        // label.
        rule.onNodeWithText("2015 · Дизель").assertExists()
        // The switcher's "add a car" step leads to the garage.
        clickable("Volkswagen Golf").performClick()
        rule.onNodeWithText("Додати авто").performClick()
        // onNavigate received the garage route from the switcher's add step.
        assertEquals("garage", route)
    }

    @Test
    fun cockpitOpensTheOrganismGraph() {
        val (api, _) = twoCars()
        rule.setContent { DraroLixTheme("dark") { LiveCockpit(api) } }
        waitFor("Організм авто")
        // performScrollTo brings the tile into view on the 891dp-tall screen before the click.
        rule.onNodeWithText("Організм авто").performScrollTo().performClick()
        waitFor("торкнись вузла")
    }

    @Test
    fun garageEditsACarAndItsPhoto() {
        val (api, ids) = twoCars()
        // The sheet calls only openImagePicker (Compose compares the object too); a proxy keeps this
        // stand-in whole as the interface grows.
        val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformServices::class.java)) { self, m, args ->
            when (m.name) {
                "openImagePicker" -> png(8, 6)
                "equals" -> self === args[0]
                "hashCode" -> System.identityHashCode(self)
                else -> null
            }
        } as PlatformServices
        // openImagePicker hands back png(8, 6) as the picked image; every other method on the
        // proxy returns null.
        rule.setContent { DraroLixTheme("dark") { LiveGarage(api, platform) } }
        waitFor("Volkswagen Golf")
        clickable("Volkswagen Golf").performClick()
        waitFor("Зберегти зміни")
        val fields = rule.onAllNodes(hasSetTextAction())
        // Field 0 takes the nickname, appended to what the field already holds.
        fields[0].performTextInput("Гольфик")
        // The odometer is cleared first because performTextInput appends to the existing 150000.
        fields[2].performTextClearance()
        fields[2].performTextInput("151200")
        rule.onNodeWithText("Зберегти зміни").performClick()
        waitFor("151\u00A0200 км")
        rule.onNodeWithText("Змінити фото").performScrollTo().performClick()
        // Once the confirmation shows, the photo has been stored, so the metadata check below can
        // find its id.
        waitFor("Фото оновлено")
        val golf = runBlocking { api.vehicles() }.first { it.id == ids[1] }
        // Reads the saved values back from the server, not just from the screen.
        assertEquals("Гольфик" to 151_200L, golf.nickname to golf.odometerKm)
        assertTrue(golf.metadata?.containsKey("photo_media_id") == true)
    }

    @Test
    fun garageAddsACarFromTheCatalogue() {
        val api = runBlocking { StandIn.account().first }
        rule.setContent { DraroLixTheme("dark") { LiveGarage(api) } }
        // A fresh account from StandIn.account() has no vehicles, so the garage starts empty.
        waitFor("Гараж порожній")
        rule.onNodeWithText("Додати авто").performClick()
        waitFor("Skoda")
        // The make list is scrolled to Skoda before the tap; the model list follows.
        clickable("Skoda").performScrollTo().performClick()
        waitFor("Octavia")
        clickable("Octavia").performClick()
        waitFor("Skoda Octavia")
        // Exactly one vehicle, with the make and model chosen from the catalogue.
        assertEquals(listOf("Skoda" to "Octavia"), runBlocking { api.vehicles() }.map { it.make to it.model })
    }

    @Test
    fun deadlinesArriveWithTheConsentAndLeaveWithItsRevoke() {
        val (api, _) = twoCars()
        rule.setContent { DraroLixTheme("dark") { LiveDeadlines(api) } }
        // Before any consent there are no deadlines.
        waitFor("Строків немає")
        clickable("Надати").performClick()
        // Granting consent brings in deadlines tied to the Kia's plate.
        waitFor("Поліс ОСЦПВ AA1234BB")
        waitFor("Доступ надано")
        // An exact match finds the tax deadline's own label, not a longer text that contains the
        // word.
        rule.onNodeWithText("Податок", substring = false).assertExists()
        rule.onNodeWithText("Відкликати").performScrollTo().performClick()
        waitFor("Строків немає")
        // The only consent record stays, with its status set by the revoke.
        assertEquals("revoked", runBlocking { api.consents() }.single().status)
    }
}
