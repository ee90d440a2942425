/*
 * Walks one gallery scenario on a fresh account: upload two generated photos through the picker,
 * filter, move one into a folder, favourite it, annotate it twice, download it and delete. Each
 * step is checked both by pixels drawn on screen and by what the backend holds. PickerStandIn
 * answers GetContent launches with whatever file picker.file holds, and AndroidPlatformServices is
 * wired to that launcher. drawnAt renders a window into a bitmap to read the colour under a node,
 * and assertAnnotated decodes a saved JPEG to check its size and stroke.
 */
package com.drarolix.ui.showcase

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.drarolix.android.platform.AndroidPlatformServices
import com.drarolix.core.net.StandIn
import com.drarolix.stubs.picker.PickerStandIn
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// At the default width: wider screens keep a text field in a dialog re-measuring under Robolectric.
@Config(qualifiers = "h891dp")
class LiveMediaTest {
    /**
     * An activity rule is used rather than a plain compose rule, so the test can reach the
     * activity's window and draw the grid from it.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Holds the generated photo files and removes them after the test.
     */
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun aPhotoIsUploadedFiledFavouredAnnotatedDownloadedAndDeleted() {
        val (api, _) = runBlocking { StandIn.account() }
        // 600×400 photos, black and white, the files the user picks in the picker.
        val photo = { color: Int, name: String ->
            dir.newFile(name).apply {
                // Each call writes a new file holding a 600 by 400 bitmap filled with one colour
                // and PNG-encoded at quality 100. TemporaryFolder.newFile throws if the name was
                // already used.
                writeBytes(ByteArrayOutputStream().also {
                    Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                        .compress(Bitmap.CompressFormat.PNG, 100, it)
                }.toByteArray())
            }
        }
        // The picker first returns the black dash.png. picker.file is swapped before the second
        // upload.
        val picker = PickerStandIn(photo(Color.BLACK, "dash.png"))
        val services = AndroidPlatformServices(ApplicationProvider.getApplicationContext())
        // Wired as AppRoot wires it: the GetContent launcher answers the services' picks.
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { services.onPicked(it) }
                // The LaunchedEffect, keyed on services, hands the launcher to the services once
                // after composition.
                LaunchedEffect(services) { services.setLaunchPick { launcher.launch(it) } }
                DraroLixTheme("dark") { LiveMedia(api, services) }
            }
        }
        // Matches a text only inside an open dialog. Without this, the viewer's download label
        // would also match the gallery's upload button, which carries the same text.
        val inDialog = { text: String -> rule.onNode(hasText(text) and hasAnyAncestor(isDialog())) }
        // Counts the nodes whose content description is this file name. That means the grid's
        // tiles, plus the viewer's image while a dialog is open.
        val tiles = { name: String -> rule.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().size }
        // Each change reloads the gallery, which closes the viewer; the photo's tile is then opened again.
        val openPhoto = {
            rule.waitUntil(10_000) {
                // Both conditions are needed. With a viewer still open, the name also matches its
                // image, and the onNode below requires exactly one match.
                rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() && tiles("dash.png") == 1
            }
            rule.onNode(hasContentDescription("dash.png")).performClick()
        }

        rule.waitForText("Завантажити").performClick()
        rule.waitUntil(10_000) { tiles("dash.png") == 1 }
        picker.file = photo(Color.WHITE, "road.png")
        rule.onNodeWithText("Завантажити").performClick()
        // The grid's tiles draw the photos themselves.
        val grid = rule.activity.window.decorView
        // Colours are read from the activity's own window. White and black are far apart, so the
        // check passes only once that tile actually shows its photo.
        rule.waitUntil(10_000) { tiles("road.png") == 1 && drawnAt(hasContentDescription("road.png"), grid) == Color.WHITE }
        rule.waitUntil(10_000) { drawnAt(hasContentDescription("dash.png"), grid) == Color.BLACK }
        // The search field narrows the grid by file name.
        val search = rule.onNode(hasSetTextAction()).apply { performTextInput("ROAD") }
        rule.waitUntil(10_000) { tiles("dash.png") == 0 && tiles("road.png") == 1 }
        search.performTextClearance()

        rule.waitUntil(10_000) { tiles("dash.png") == 1 }
        // In selection mode, the tapped tile joins the selection and the move button counts it.
        rule.onNodeWithText("Вибрати").performClick()
        rule.onNode(hasContentDescription("dash.png")).performClick()
        rule.onNodeWithText("У папку (1)").performClick()
        // The new folder's name goes into the text field of the dialog that opens.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Кузов")
        rule.onNodeWithText("Створити й перемістити").performClick()
        rule.waitForText("Кузов")

        openPhoto()
        // The viewer draws the photo it fetches from the backend's URL.
        rule.waitUntil(10_000) { drawnAt(hasContentDescription("dash.png") and hasAnyAncestor(isDialog())) == Color.BLACK }
        inDialog("В обране").performClick()
        // "Обране" shows the favourite alone.
        rule.waitUntil(10_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("Обране").performClick()
        rule.waitUntil(10_000) { tiles("road.png") == 0 && tiles("dash.png") == 1 }
        rule.onNodeWithText("Усі").performClick()
        openPhoto()
        // A stroke across the middle of the fitted photo, saved as a copy and then over the original.
        val annotate = { save: String ->
            inDialog("Анотувати").performClick()
            val backdrop = hasContentDescription("dash.png") and hasAnyAncestor(hasAnyDescendant(hasText("Анотація")))
            rule.waitUntil(10_000) { drawnAt(backdrop) == Color.BLACK }
            rule.onNode(backdrop).performTouchInput { swipe(Offset(width * 0.1f, height * 0.5f), Offset(width * 0.9f, height * 0.5f), 400) }
            inDialog(save).performClick()
            openPhoto()
        }
        annotate("Копією")
        val media = runBlocking { api.media() }
        // The copy is found by its annotated- prefix, and the original must still be the only
        // dash.png.
        val (original, copy) = media.single { it.filename == "dash.png" } to media.single { it.filename.startsWith("annotated-") }
        // The folder and favourite set earlier stay on the original after the copy is saved.
        assertEquals(listOf("Кузов") to true, original.folders to original.favorite)
        // The copy is stored as JPEG even though the upload was a PNG.
        assertEquals("image/jpeg", copy.mimeType)
        assertAnnotated(runBlocking { api.fetchBytes(api.mediaDownloadUrl(copy.id)) })
        // This time the annotation is saved over the original, so the download below must also
        // hold the stroke.
        annotate("В оригінал")

        // Downloads are written through MediaStore, which Robolectric lacks: the first rows' streams are kept.
        val saved = ByteArrayOutputStream()
        val resolver = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
        (1..9).forEach { resolver.registerOutputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("$it").build(), saved) }
        inDialog("Завантажити").performClick()
        rule.waitForText("Збережено")
        assertAnnotated(saved.toByteArray())
        // Exactly one row is inserted. It is named after the original file and placed in the
        // Download directory.
        assertEquals("dash.png" to "Download", resolver.insertStatements.single().contentValues.let { it.getAsString("_display_name") to it.getAsString("relative_path") })

        inDialog("Видалити").performClick()
        // Deleting from the viewer removes dash.png, while road.png stays.
        rule.waitUntil(10_000) { tiles("dash.png") == 0 && tiles("road.png") == 1 }
        // A long press starts the selection, and its delete removes the chosen photo.
        rule.onNode(hasContentDescription("road.png")).performTouchInput { longClick() }
        rule.onNodeWithText("Видалити (1)").performClick()
        rule.waitUntil(10_000) { tiles("road.png") == 0 }
        // Only the annotated copy is left on the backend.
        assertEquals(listOf(copy.id), runBlocking { api.media() }.map { it.id })
    }

    /** The colour the [view]'s window, the open dialog by default, draws at the middle of the [image] node. */
    private fun drawnAt(image: SemanticsMatcher, view: View = ShadowDialog.getLatestDialog().window!!.decorView): Int {
        // The centre is taken in window coordinates, which match the pixels drawn from the
        // window's decor view. view.draw renders the whole view into an off-screen bitmap of its
        // size.
        val at = rule.onNode(image).fetchSemanticsNode().boundsInWindow.center
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(at.x.toInt(), at.y.toInt())
    }

    /** A 600×400 JPEG of the black photo with an amber stroke across its middle. */
    private fun assertAnnotated(jpeg: ByteArray) {
        // The data must open with FF D8, the standard JPEG start-of-image marker.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(600 to 400, image.width to image.height)
        val onLine = image.getPixel(300, 200)
        // The centre pixel lies on the stroke: its red channel must be above 180 and its blue
        // channel below 100. On failure, the message shows the pixel in hex.
        assertTrue(Integer.toHexString(onLine), (onLine shr 16 and 0xFF) > 180 && (onLine and 0xFF) < 100)
        // A pixel 160 rows above the line, at y 40 against 200, must stay dark. With alpha masked
        // off, its RGB number must be below 0x202020.
        assertTrue(image.getPixel(300, 40) and 0xFFFFFF < 0x202020)
    }
}
