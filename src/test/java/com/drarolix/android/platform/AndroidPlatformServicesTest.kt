/*
 * Runs AndroidPlatformServices through a registered GetContent launcher: the launcher's result
 * goes to onPicked, and setLaunchPick tells the services how to start a pick, so each suspending
 * pick waits for whatever file the picker holds at that moment. The same services first get a CSV,
 * then a PNG, then an empty pick, and each pick method reads the file in its own way.
 */
package com.drarolix.android.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.result.contract.ActivityResultContracts
import androidx.test.core.app.ApplicationProvider
import com.drarolix.stubs.picker.PickerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** Picking through the GetContent launcher, as AppRoot wires it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidPlatformServicesTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun picksAreReadAsTheCallersNeedThemAndABackedOutPickIsNull() = runBlocking {
        val picker = PickerStandIn()
        val services = AndroidPlatformServices(ApplicationProvider.getApplicationContext())
        val launcher = picker.register("pick", ActivityResultContracts.GetContent()) { services.onPicked(it) }
        services.setLaunchPick { launcher.launch(it) }

        picker.file = dir.newFile("log.csv").apply { writeText("Time,Speed\n1,40\n") }
        assertEquals("Time,Speed\n1,40\n", services.pickTextFile())
        // Not an image: the image picker offers nothing.
        assertNull(services.openImagePicker())

        // The PNG is encoded with real Bitmap code, which the class's native graphics mode allows.
        // Its 8 by 6 size lets the decode below tell width from height.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        picker.file = dir.newFile("car.png").apply { writeBytes(png) }
        assertEquals("image/png" to "car.png", services.pickMedia().single().let { it.mime to it.filename })
        // A car photo is sent as JPEG.
        val jpeg = services.openImagePicker()!!
        // 0xD8 is the second byte of the JPEG start-of-image marker, so the PNG was re-encoded,
        // and the decode shows its 8×6 size was kept.
        assertEquals(0xD8.toByte(), jpeg[1])
        assertEquals(8 to 6, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.width to it.height })

        picker.file = null
        // A null file is a pick the user backed out of, which reaches the caller as null.
        assertNull(services.pickReceiptFile())
    }
}
