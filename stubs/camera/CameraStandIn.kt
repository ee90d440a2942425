/*
 * Stand-in for the device camera (test scope). Under Robolectric no camera app answers
 * MediaStore.ACTION_IMAGE_CAPTURE, so this one does: it gives the device a camera, and shoot()
 * takes the TakePicture launch the activity made, writes a JPEG photo of a receipt-like scene of
 * the asked size to the launch's EXTRA_OUTPUT URI (the app's FileProvider) and answers RESULT_OK,
 * as a camera app does. Given a [print], the paper carries those lines as text, and the JPEG carries
 * them in its comment segment too, where the stand-in backend's recognition reads a photo's print.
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
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import javax.imageio.ImageIO

class CameraStandIn(private val activity: Activity) {
    init {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    /**
     * Answers the pending capture with a [width]×[height] photo: a sheet of paper with [lines] rows
     * of print on a dark desk, or with the lines of [print]. False while no capture has been launched.
     */
    fun shoot(width: Int, height: Int, lines: Int = 8, print: List<String>? = null): Boolean {
        val shadow = shadowOf(activity)
        val launch = shadow.peekNextStartedActivityForResult()
            ?.takeIf { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE } ?: return false
        shadow.nextStartedActivityForResult
        @Suppress("DEPRECATION") val out = launch.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Written through the descriptor's own stream: closing Robolectric's descriptor stream
        // reflects into java.io, which JDK 17 keeps closed to it.
        val fd = activity.contentResolver.openFileDescriptor(out, "w")!!
        // ImageIO writes a bare JFIF JPEG without the EXIF segment (orientation, capture time,
        // camera model) that a phone camera's photos normally carry.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(scene(width, height, print?.size ?: lines, print), "jpg", it) }.toByteArray()
        // The comment segment (FF FE, its length, the text) goes right after the start marker.
        val text = print?.joinToString("\n")?.toByteArray(Charsets.UTF_8)
        val comment = text?.let { byteArrayOf(-1, -2, ((it.size + 2) shr 8).toByte(), (it.size + 2).toByte()) + it } ?: ByteArray(0)
        FileOutputStream(fd.fileDescriptor).use { it.write(jpeg.copyOf(2) + comment + jpeg.copyOfRange(2, jpeg.size)) }
        shadow.receiveResult(launch.intent, Activity.RESULT_OK, Intent())
        return true
    }

    private fun scene(w: Int, h: Int, lines: Int, print: List<String>?) = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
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
        for (i in 1..lines) {
            if (print != null) g.drawString(print[i - 1], px + pw / 10, h / 20 + i * step)
            else g.fillRect(px + pw / 10, h / 20 + i * step, pw * (5 + i % 4) / 10, maxOf(1, step / 4))
        }
        g.dispose()
    }
}
