/*
 * Draws ReceiptCard above LoginShowcase in the dark theme with native graphics, then checks the
 * texts shown, the font family each was laid out in, and the pixels around the receipt's icon. The
 * clock is held so animations advance by exactly 1.5 s before any check. fontOf reads a text's
 * family from its layout result, and countNear counts pixels near a colour inside a rectangle. The
 * drawn window is also written to target/showcase-kit.png.
 */
package com.drarolix.ui.showcase

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.ReceiptDto
import com.drarolix.core.model.ReceiptVerification
import com.drarolix.ui.theme.DraroLixTheme
import com.drarolix.ui.theme.GcDarkColors
import com.drarolix.ui.theme.geistFamily
import com.drarolix.ui.theme.geistMonoFamily
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs

/** The ember sign-in demo and a receipt card drawn in the app's theme, with its shipped fonts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShowcaseKitTest {
    /**
     * An empty rule attaches to whatever content the test sets on its own activity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    // Built directly: the app's manifest declares no ComponentActivity for the rule to launch.
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun signInCardAndReceiptShowTheirTextInTheShippedFontsAndTheReceiptIcon() {
        // Filled in during composition, so the families the theme returns can be compared with the
        // ones the texts used.
        var sans: FontFamily? = null
        var mono: FontFamily? = null
        val receipt = ReceiptDto(
            id = "r1", vendor = "ОККО", total = 1234.5, currency = "UAH", date = "2024-05-17",
            verification = ReceiptVerification.Verified,
        )
        // With auto-advance off, animations stand still until advanceTimeBy moves the clock.
        rule.mainClock.autoAdvance = false
        activity.setContent {
            DraroLixTheme(theme = "dark") {
                sans = geistFamily()
                mono = geistMonoFamily()
                Column {
                    ReceiptCard(receipt, Modifier.padding(16.dp)) {}
                    LoginShowcase(Modifier.weight(1f))
                }
            }
        }
        // Past the staggered rise of the sign-in card and a breath of the logomark.
        rule.mainClock.advanceTimeBy(1_500)

        rule.onNodeWithText("Transmit.").assertExists()
        rule.onNodeWithText("Authentication failed — verify credentials and relog.").assertExists()
        rule.onNodeWithText("Firebase credentials — same as the web protocol log").assertExists()
        rule.onNodeWithText("ОККО").assertExists()
        assertEquals(sans, fontOf("Transmit."))
        assertEquals(sans, fontOf("ОККО"))
        // This text must be laid out in the mono family, unlike the title and vendor, which use
        // the sans family.
        assertEquals(mono, fontOf("the ember protocol"))

        // The receipt icon is drawn in the accent colour inside its 40dp disc.
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // The path is relative to the working directory, and the PNG is written at full quality
        // for inspection.
        File("target/showcase-kit.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val title = rule.onNodeWithText("ОККО", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        // From 52dp to 12dp left of the title and from 8dp above it to 24dp below it; at xxhdpi
        // (density 3) that is 156 px to 36 px left of the title.
        val disc = Rect(title.left - 52 * density(), title.top - 8 * density(), title.left - 12 * density(), title.bottom + 24 * density())
        // More than ten matching pixels are needed, so a few stray pixels of a similar colour do
        // not pass.
        assertTrue("no accent icon pixels left of the receipt title", countNear(shot, disc, GcDarkColors.accent) > 10)
    }

    /**
     * At the xxhdpi qualifier this is 3.0.
     */
    private fun density() = activity.resources.displayMetrics.density

    private fun fontOf(text: String): FontFamily? {
        val results = mutableListOf<TextLayoutResult>()
        // The action fills the list with the node's layout; exactly one result is expected, which
        // is why unmerged nodes are queried.
        rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style.fontFamily
    }

    private fun countNear(bmp: Bitmap, r: Rect, color: Color): Int {
        val want = color.toArgb()
        var n = 0
        for (x in r.left.toInt().coerceAtLeast(0) until r.right.toInt().coerceAtMost(bmp.width))
            for (y in r.top.toInt().coerceAtLeast(0) until r.bottom.toInt().coerceAtMost(bmp.height)) {
                val p = bmp.getPixel(x, y)
                // Red, green and blue must each be within 23 of the target colour; alpha is
                // ignored, and the rectangle is clipped to the bitmap.
                if (abs((p shr 16 and 0xFF) - (want shr 16 and 0xFF)) < 24 &&
                    abs((p shr 8 and 0xFF) - (want shr 8 and 0xFF)) < 24 &&
                    abs((p and 0xFF) - (want and 0xFF)) < 24) n++
            }
        return n
    }
}
