/*
 * Drives ObdScreen and LiveObdHub under Robolectric, with Elm327StandIn installed as a bonded
 * Bluetooth Classic device and ObdTestPlatform collecting downloads. open grants permissions,
 * bonds an extra device and sets the content, and connect waits for the first RPM card. Each test
 * then changes elm.car so the screen has to show a particular state. The account behind api is
 * created lazily on first use, with one vehicle.
 */
package com.drarolix.android.obd

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.drarolix.android.platform.AndroidAppPrefs
import com.drarolix.core.net.GcApi
import com.drarolix.core.net.StandIn
import com.drarolix.core.obd.format1
import com.drarolix.stubs.btclassic.BtElmAdapter
import com.drarolix.stubs.elm327.Elm327StandIn
import com.drarolix.stubs.mic.EngineBayMic
import com.drarolix.ui.showcase.LiveObdHub
import com.drarolix.ui.theme.DraroLixTheme
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

/** The live scanner on the stand-in ELM327 adapter (Bluetooth Classic shadows) and microphone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ObdScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val platform = ObdTestPlatform()
    /**
     * A var, so a test can swap in another configuration before open installs it; open reads it
     * only when called.
     */
    private var elm = Elm327StandIn()
    /**
     * Kept so that unplug can close the installed adapter after every test; it stays null for
     * tests that never call open.
     */
    private var bt: BtElmAdapter? = null
    /**
     * Lazy, so tests that never touch api create no account. runBlocking runs the account setup on
     * the test thread.
     */
    private val api: GcApi by lazy {
        runBlocking { StandIn.account().first.also { it.createVehicle("Volkswagen", "Golf", 2012, "AA1234BB") } }
    }

    @After fun unplug() { bt?.close() }

    /** A headset and the stand-in adapter paired, permissions granted, [content] on screen. */
    private fun open(content: @androidx.compose.runtime.Composable () -> Unit = { ObdScreen(api, platform, AndroidAppPrefs(app)) }) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO)
        // A second bonded device next to the adapter, so the list the screen builds holds more
        // than one entry. The first obd-adapter node is then checked to be the OBDII one.
        val headset = adapter.getRemoteDevice("11:22:33:44:55:66").also { shadowOf(it).setName("JBL Flip 5") }
        shadowOf(adapter).setBondedDevices(setOf(headset))
        bt = BtElmAdapter(elm).install(app)
        rule.setContent { DraroLixTheme("dark") { content() } }
    }

    private fun await(text: String, ms: Long = 15_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the target can be off screen. onNodeWithText fails if the text matches
     * more than one node.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Connects to the first adapter and waits for the first live RPM. */
    private fun connect() {
        // Uses index 0 because every listed adapter has its own button with this text.
        rule.onAllNodesWithText("Під'єднати")[0].performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("obd-card-RPM").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun bluetoothOffAndNoPairedAdapterAreTold() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        // The content is set directly, without open, so no adapter is bonded. Refreshing after
        // Bluetooth is enabled therefore shows the empty paired list.
        rule.setContent { DraroLixTheme("dark") { ObdScreen(api, platform, AndroidAppPrefs(app)) } }
        await("Bluetooth вимкнено")
        shadowOf(adapter).setEnabled(true)
        click("Оновити")
        await("Немає спарених адаптерів")
    }

    @Test fun listsTheAdapterFirstAndShowsLiveCardsThatMove() {
        open()
        rule.onAllNodesWithTag("obd-adapter")[0].assert(hasAnyDescendant(hasText("OBDII")))
        connect()
        // Reads the card's whole text, so any changed digit counts as movement.
        fun rpmCard() = rule.onNodeWithTag("obd-card-RPM").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        val first = rpmCard()
        rule.waitUntil(10_000) { rpmCard() != first }
        // The card explains its signal; a related chip switches the sheet.
        rule.onNodeWithTag("obd-card-RPM").performClick()
        await("Скільки обертів на хвилину")
        // Restricted to nodes inside a dialog, since the same label can also appear on the screen
        // behind the sheet.
        rule.onNode(hasText("Швидкість") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        await("Швидкість авто з датчика")
    }

    @Test fun quickScanReadsASnapshot() {
        listOf("P0301", "P0420", "P0128", "P0113", "P0171").forEach { elm.car.setDtc(it) }
        open()
        rule.onAllNodesWithText("Швидкий скан")[0].performClick()
        await("Швидкий скан · OBDII")
        await("AUTO, ISO 9141-2")
        await("P0301, P0420, P0128, P0113, P0171")
    }

    @Test fun readsCodesPastThreeAndReadinessAndClearsThemAfterConfirming() {
        listOf("P0301", "P0420", "P0128").forEach { elm.car.setDtc(it) }
        open()
        connect()
        // The three codes are set before connecting, so the summary shows them on the first read.
        await("горить · кодів 3")
        rule.onNodeWithText("Check Engine").assertExists()
        elm.car.setDtc("P0113")   // the fourth code comes on a second 43 line
        click("Зчитати коди")
        await("P0113")
        // The same digits under a C letter must not appear, which shows the code letter was read
        // correctly.
        assertTrue(rule.onAllNodesWithText("C0301").fetchSemanticsNodes().isEmpty())
        click("Стерти коди")
        rule.onNodeWithText("Скасувати").performClick()
        // Checked directly on elm.car after cancelling: the clear command must not have reached
        // the car.
        assertEquals(listOf("P0301", "P0420", "P0128", "P0113"), elm.car.stored)
        click("Стерти коди")
        rule.onNodeWithText("Стерти").performClick()
        await("Кодів немає")
        assertTrue(elm.car.stored.isEmpty())
    }

    @Test fun capturesTheFreezeFrame() {
        elm.car.setDtc("P0301")
        // The expected RPM is computed from the freeze frame's 0C bytes as (A*256+B)/4. For
        // example, bytes 0x0F and 0xA0 give 4000/4 = 1000.0 before format1.
        val ff = elm.car.freezeFrame!!.getValue("0C")
        open()
        connect()
        click("Зчитати стоп-кадр")
        await("${format1((ff[0] * 256 + ff[1]) / 4.0)} об/хв")
    }

    @Test fun savesAnAnomalyThatThenShowsInTheHub() {
        elm.car.setDtc("P0118")
        // The hub is shown with ObdScreen as its btScreen, so the test starts on the hub, goes
        // into the scanner and comes back.
        open { LiveObdHub(api, platform, btScreen = { ObdScreen(api, platform, AndroidAppPrefs(app)) }) }
        await("Сканів ще не було")
        click("Під'єднати сканер")
        connect()
        // Raising coolant to 125 leads the screen to offer saving an anomaly. The 30 s wait gives
        // the live readings time to show it.
        elm.car.coolantC = 125.0
        await("Зберегти в історію авто", 30_000)
        click("Зберегти в історію авто")
        await("Аномалію збережено")
        rule.onNodeWithText("Назад до OBD").performClick()
        await("ОСТАННІЙ СКАН")
        await("P0118")
        await("1 записів")
    }

    @Test fun aFailedAnomalyUploadKeepsTheSnapshotToSave() {
        // owner keeps the api the screen uses, while account is signed out below. The same screen
        // then uploads without a valid session.
        val (owner, account) = runBlocking { StandIn.account().also { it.first.createVehicle("Volkswagen", "Golf", 2012, "AA1234BB") } }
        open { ObdScreen(owner, platform, AndroidAppPrefs(app)) }
        connect()
        elm.car.coolantC = 125.0
        await("Зберегти в історію авто", 30_000)
        // Coolant is back to normal before saving, so the offer has to persist from the snapshot
        // taken earlier, not from the live reading.
        elm.car.coolantC = 85.0
        runBlocking { account.signOut() }   // the upload now gets 401
        click("Зберегти в історію авто")
        // Waits for the saving label to disappear, meaning the attempt has ended, before checking
        // that the button is back.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Зберігаю…").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Зберегти в історію авто").assertExists()
    }

    /** An adapter that is off or out of range: connect fails. */
    @Implements(BluetoothSocket::class)
    class UnreachableSocket : ShadowBluetoothSocket() {
        @Implementation override fun connect(): Unit = throw IOException("read failed, socket might closed or timeout")
    }

    @Config(shadows = [UnreachableSocket::class])
    @Test fun aFailedConnectClosesTheSocket() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = adapter.getRemoteDevice("00:1D:A5:68:98:8B")
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        assertThrows(IOException::class.java) { runBlocking { BtClassicTransport(app, device.address).open() } }
        // Reads the shadow's private state field by reflection and expects CLOSED after the failed
        // open.
        assertEquals("CLOSED", ReflectionHelpers.getField<Any>(Shadow.extract(socket), "state").toString())
    }

    @Test fun aMercedesRunsInKwpModeWithItsPassportBlocksAndAConfirmedSignal() {
        elm = Elm327StandIn(mercedes = true)
        open()
        connect()
        await("Mercedes CAN · 7E1")
        await("A 113 153 07 79")
        await("БЛОКИ ДАНИХ")
        // Waits 30 s, longer than the default, for the confirm prompt to appear.
        await("Підтвердити", 30_000)
        rule.onAllNodesWithText("Підтвердити")[0].performScrollTo().performClick()
        await("підтверджено")
    }

    @Test fun recordsATripAndSavesItsCsv() {
        open()
        connect()
        click("Почати запис")
        rule.waitUntil(15_000) {
            // Polls until some node reads N точок with N of at least 2, so the trip holds two
            // points before it is stopped. The !! relies on every matching node containing that
            // pattern.
            rule.onAllNodesWithText("точок", substring = true).fetchSemanticsNodes().any { n ->
                Regex("(\\d+) точок").find(n.config[SemanticsProperties.Text].joinToString())!!.groupValues[1].toInt() >= 2
            }
        }
        click("Стоп і зберегти CSV")
        await("Збережено: gc-obd-")
        // single() also proves that exactly one file was handed to the platform; its name, MIME
        // type and CSV header are checked next.
        val (name, mime, bytes) = platform.downloads.single()
        assertTrue(name.endsWith(".csv"))
        assertEquals("text/csv", mime)
        assertTrue(bytes.decodeToString().startsWith("time_s,Оберти"))
        click("Переглянути графік поїздки")
        await("Графік поїздки ·")
    }

    @Test fun acousticCheckFlagsTheBearingTone() {
        elm.car.heldThrottlePct = 20.0
        // EngineBayMic gets a lambda that reads the car's current RPM on each call. The throttle
        // is held at 20 % before the mic is installed.
        EngineBayMic({ elm.car.rpm() }).install()
        open()
        connect()
        click("Перевірити на слух")
        await("Підозра: зовнішнє кільце", 20_000)
    }
}
