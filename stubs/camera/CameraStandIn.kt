/*
 * Stand-in for the device camera (test scope). Under Robolectric no camera app answers
 * MediaStore.ACTION_IMAGE_CAPTURE, so this one does: it gives the device a camera, and shoot()
 * takes the TakePicture launch the activity made, writes a JPEG photo of a receipt-like scene of
 * the asked size to the launch's EXTRA_OUTPUT URI (the app's FileProvider) and answers RESULT_OK,
 * as a camera app does.
 */
package com.drarolix.stubs.camera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileOutputStream
import javax.imageio.ImageIO

class CameraStandIn(private val activity: Activity) {
    init {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    /**
     * Answers the pending capture with a [width]×[height] photo: a sheet of paper with [lines] rows
     * of print on a dark desk. False while no capture has been launched.
     */
    fun shoot(width: Int, height: Int, lines: Int = 8): Boolean {
        val shadow = shadowOf(activity)
        val launch = shadow.peekNextStartedActivityForResult()
            ?.takeIf { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE } ?: return false
        shadow.nextStartedActivityForResult
        @Suppress("DEPRECATION") val out = launch.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Written through the descriptor's own stream: closing Robolectric's descriptor stream
        // reflects into java.io, which JDK 17 keeps closed to it.
        val fd = activity.contentResolver.openFileDescriptor(out, "w")!!
        FileOutputStream(fd.fileDescriptor).use { ImageIO.write(scene(width, height, lines), "jpg", it) }
        shadow.receiveResult(launch.intent, Activity.RESULT_OK, Intent())
        return true
    }

    private fun scene(w: Int, h: Int, lines: Int) = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
        val g = createGraphics()
        g.color = Color(40, 36, 32)
        g.fillRect(0, 0, w, h)
        // The paper takes the middle 60 % of the width and most of the height.
        val px = w / 5
        val pw = w * 3 / 5
        g.color = Color(246, 244, 238)
        g.fillRect(px, h / 20, pw, h * 9 / 10)
        g.color = Color(30, 30, 30)
        val step = h * 8 / 10 / (lines + 1)
        for (i in 1..lines) g.fillRect(px + pw / 10, h / 20 + i * step, pw * (5 + i % 4) / 10, maxOf(1, step / 4))
        g.dispose()
    }
}
