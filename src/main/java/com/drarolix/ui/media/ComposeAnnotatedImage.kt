/*
 * Decodes the image, makes a mutable ARGB_8888 copy, draws every stroke on it as a polyline with
 * one shared paint, and encodes the result as PNG. Every coordinate and the stroke width are
 * scaled by the decoded image's pixel size, so the same strokes land in the same place on any
 * resolution of the picture.
 */
package com.drarolix.ui.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import java.io.ByteArrayOutputStream

/**
 * Draws [strokes] onto the image [src] and returns the result as PNG, or null when [src] is not an
 * image the platform decodes. Each point is a pair of fractions of the image's width and height,
 * so (0.5, 0.5) is its centre; strokes are [widthFraction] of the image's width wide, in [argb]
 * (0xAARRGGBB). A stroke of fewer than two points draws nothing.
 */
fun composeAnnotatedImage(src: ByteArray, strokes: List<List<Pair<Float, Float>>>, widthFraction: Float, argb: Long): ByteArray? {
    // Canvas can only draw on a mutable bitmap, hence the mutable copy. Undecodable bytes make
    // decodeByteArray return null, which becomes the null result.
    val image = BitmapFactory.decodeByteArray(src, 0, src.size)?.copy(Bitmap.Config.ARGB_8888, true) ?: return null
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // toInt keeps the low 32 bits, so 0xFFFF0000 becomes opaque red.
        color = argb.toInt()
        style = Paint.Style.STROKE
        // Example: a widthFraction of 0.01 on a 2000-px-wide image gives a 20-px stroke.
        strokeWidth = widthFraction * image.width
    }
    val canvas = Canvas(image)
    for (stroke in strokes.filter { it.size >= 2 }) {
        val path = Path()
        // Example: the point (0.5, 0.25) on an 800×600 image maps to (400, 150).
        path.moveTo(stroke[0].first * image.width, stroke[0].second * image.height)
        stroke.drop(1).forEach { (x, y) -> path.lineTo(x * image.width, y * image.height) }
        canvas.drawPath(path, paint)
    }
    // PNG keeps the drawn pixels and the alpha exactly as drawn.
    return ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
