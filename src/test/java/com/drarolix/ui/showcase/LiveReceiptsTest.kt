/*
 * Drives the receipts screen end to end under Robolectric against the account that
 * StandIn.account() returns, then checks both the UI and what the api reports. Each test first
 * sets up state through api calls, then calls start() to show Screen() and wait for it. It then
 * works through the UI: a shot via CameraStandIn, or a file that upload() stores in `picked` for
 * the proxied PlatformServices to return when the screen asks its picker. Assertions read back
 * receipts() and serviceLog(), so a UI step counts only if the api saw its result.
 */
package com.drarolix.ui.showcase

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.drarolix.android.receipts.AndroidReceiptScanner
import com.drarolix.android.receipts.forgetFileProviderRoots
import com.drarolix.core.model.ReceiptVerification
import com.drarolix.core.net.GcApi
import com.drarolix.core.net.StandIn
import com.drarolix.core.net.sha256
import com.drarolix.stubs.camera.CameraStandIn
import com.drarolix.ui.platform.PickedFile
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The receipts screen on the stand-in backend: camera, files, duplicates, Excel, review. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [FullWidthDialogs::class])
class LiveReceiptsTest {
    /**
     * An activity rule rather than a bare compose rule, because Screen() registers an
     * activity-result launcher and CameraStandIn is built on rule.activity.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * JUnit builds a new instance for every test method, so this runs once per test; only the
     * first element of the pair is kept.
     */
    private val api: GcApi = runBlocking { StandIn.account().first }
    /**
     * Returned by the proxy's pickReceiptFile; it stays null until upload() sets it just before
     * the click that opens the picker.
     */
    private var picked: PickedFile? = null

    // Only the picker is used; a proxy keeps this free of the interface's other members.
    private val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformServices::class.java)) { proxy, m, args ->
        when (m.name) {
            "pickReceiptFile" -> picked
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            else -> throw UnsupportedOperationException(m.name)
        }
    } as PlatformServices

    private val act = pdf("AutoMaster Lviv", "Акт виконаних робіт № 118", "12.03.2025", "Заміна оливи 900.00",
        "Гальмівні колодки 1200.00", "Разом 2100.00 грн")

    /** The screen wired to the camera as AppRoot wires it. */
    @Composable
    private fun Screen() {
        val context = LocalContext.current
        // remember keeps one scanner across recompositions, so the launcher callback and the
        // launch hook below act on the same object.
        val scanner = remember { AndroidReceiptScanner(context) }
        // TakePicture reports whether a photo was written, and that flag goes straight to the
        // scanner.
        val cam = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> scanner.onCaptured(ok) }
        // Runs after the first composition and hands the scanner a function that starts the camera
        // with the uri the scanner chooses; before it runs, the scanner has no way to open the
        // camera.
        LaunchedEffect(scanner) { scanner.setLaunch { uri -> cam.launch(uri) } }
        DraroLixTheme("dark") { LiveReceipts(api, scanner, platform) }
    }

    private fun start() {
        // The button text awaited here is also the one upload() clicks, so its presence means the
        // screen is ready for input.
        rule.setContent { Screen() }
        waitFor("З галереї")
    }

    /**
     * Matches by substring and passes once at least `count` nodes match; count = 2 is used where
     * the same text should appear on both the list card and the opened sheet. It fails after 10 s.
     */
    private fun waitFor(text: String, count: Int = 1) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count
    }

    private fun upload(file: PickedFile) {
        // Must be set before the click: the proxy reads `picked` at the moment the screen calls
        // pickReceiptFile.
        picked = file
        rule.onNodeWithText("З галереї").performClick()
    }

    @Test
    fun aReceiptShotWithTheCameraLandsInTheActiveCarsServiceLog() {
        forgetFileProviderRoots()
        val camera = CameraStandIn(rule.activity)
        // Created before start(), so the vehicle already exists when the screen loads and is the
        // active car that the scan is filed under.
        val car = runBlocking { api.createVehicle("Skoda", "Octavia", 2019, "AA1234BB") }
        start()
        rule.onNodeWithText("Камера").performClick()
        // camera.shoot is polled for up to 5 s until it returns true, because the camera launch
        // only happens some time after the click; the print lines become the photographed receipt
        // text.
        rule.waitUntil(5_000) { camera.shoot(640, 480, print = listOf("Garage Kyiv", "Акт виконаних робіт № 7", "14.03.2025", "Заміна оливи 900.00", "Разом 900.00 грн")) }
        // The photo reached the backend through the scanner; the list and the opened sheet show it.
        waitFor("Garage Kyiv", count = 2)
        // The scan belongs to the active car, so its service log holds it.
        assertEquals(car.id, runBlocking { api.receipts() }.single().vehicleId)
        // The single service entry carries 900.0, the amount from the receipt's "Разом" line.
        assertEquals(listOf(900.0), runBlocking { api.serviceLog(car.id) }.map { it.cost })
    }

    @Test
    fun aPdfPickedFromFilesIsReadAndOpenedAndFilesInTheActiveCarsServiceLog() {
        val car = runBlocking { api.createVehicle("Skoda", "Octavia", 2019, "AA1234BB") }
        start()
        // Arguments are the bytes, their sha256, the MIME type and the display name.
        upload(PickedFile(act, sha256(act), "application/pdf", "act.pdf"))
        // Card and sheet both carry the vendor read from the PDF.
        waitFor("AutoMaster Lviv", count = 2)
        waitFor("Гальма · 1 200 ₴")
        // The receipt total is 2100.0, exact to a delta of 0.0, which matches the PDF's total line
        // rather than any single item.
        assertEquals(2100.0, runBlocking { api.receipts() }.single().total, 0.0)
        assertEquals(listOf(2100.0), runBlocking { api.serviceLog(car.id) }.map { it.cost })
    }

    @Test
    fun theSameFileAgainOpensTheExistingDocument() {
        // Scanned through the api before start(), so the list already holds the document when the
        // screen first loads.
        runBlocking { api.scanReceipt(act, "application/pdf") }
        start()
        waitFor("AutoMaster Lviv")
        // Same bytes and hash under a new name. The notice and the opened items section show the
        // match, and receipts() stays at one entry.
        upload(PickedFile(act, sha256(act), "application/pdf", "act-copy.pdf"))
        waitFor("Цей файл уже прочитано")
        // The section header is rendered in upper case, so the search uses the upper-case form.
        waitFor("Позиції".uppercase())
        assertEquals(1, runBlocking { api.receipts() }.size)
    }

    @Test
    fun anExcelTableShowsTheImportNotice() {
        start()
        val table = xlsx()
        // The generic MIME type means the file can only be told apart by its name or contents.
        upload(PickedFile(table, sha256(table), "application/octet-stream", "costs.xlsx"))
        waitFor("Таблицю Excel збережено")
        // No confirm button means no receipt review sheet was opened for the table.
        assertEquals(0, rule.onAllNodesWithText("Підтвердити").fetchSemanticsNodes().size)
    }

    @Test
    fun aReceiptIsCorrectedThenVerified() {
        runBlocking { api.scanReceipt(act, "application/pdf") }
        start()
        waitFor("AutoMaster Lviv")
        rule.onNodeWithText("AutoMaster Lviv").performClick()
        waitFor("Зберегти виправлення")
        // Picks the one editable field holding the parsed total and overwrites it, leaving the
        // other fields as they were.
        rule.onNode(hasSetTextAction() and hasText("2100.00")).performTextReplacement("1999.50")
        // Scrolled into view first, since the save button can lie below the 891dp-high window.
        rule.onNodeWithText("Зберегти виправлення").performScrollTo().performClick()
        waitFor("Виправлено")
        waitFor("1 999 ₴")

        // After the correction the vendor text is on more than one node, so onNodeWithText would
        // fail; the first match is clicked.
        rule.onAllNodesWithText("AutoMaster Lviv").onFirst().performClick()
        waitFor("Підтвердити")
        rule.onNodeWithText("Підтвердити").performScrollTo().performClick()
        waitFor("Звірено")
        val doc = runBlocking { api.receipts() }.single()
        // Total and verification are compared as a pair, so one assertion shows both values on
        // failure.
        assertEquals(1999.5 to ReceiptVerification.Verified, doc.total to doc.verification)
    }
}

/** A one-page PDF whose text operators print [lines]. */
private fun pdf(vararg lines: String): ByteArray {
    // Each line becomes its own text block, 18 units below the previous one from y = 780; the
    // sixth line (i = 5) sits at 780 − 90 = 690.
    val text = lines.mapIndexed { i, l -> "BT /F1 12 Tf 40 ${780 - 18 * i} Td ($l) Tj ET" }.joinToString("\n").toByteArray()
    return ByteArrayOutputStream().apply {
        // /Length must equal the byte count of the stream, which is why the text is encoded to
        // bytes before this header is written.
        write("%PDF-1.4\n1 0 obj\n<< /Length ${text.size} >>\nstream\n".toByteArray())
        write(text)
        write("\nendstream\nendobj\n%%EOF\n".toByteArray())
    }.toByteArray()
}

/** A minimal .xlsx workbook. */
private fun xlsx(): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { z ->
        listOf("[Content_Types].xml" to "<Types/>", "xl/workbook.xml" to "<workbook/>", "xl/worksheets/sheet1.xml" to "<worksheet/>").forEach { (n, x) ->
            z.putNextEntry(ZipEntry(n)); z.write(x.toByteArray()); z.closeEntry()
        }
    }
}.toByteArray()
