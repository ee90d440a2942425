/*
 * Test-side helpers for running the whole app. AppStart calls them in order: startBackend first,
 * so the base-URL system property is set before the activity is built, then settle to let work
 * finish, then screenshot to capture the result.
 */
package com.drarolix.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.drarolix.core.net.API_BASE_PROPERTY
import com.drarolix.stubs.backend.StubBackend
import com.drarolix.stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** Runs the app as the start does: the stand-ins in place, the main looper turned while background work lands. */
object AppRun {
    /** Installs the stand-ins and starts the backend on 127.0.0.1, with the app's base URL pointed at it. */
    fun startBackend(): StubBackend {
        AndroidKeyStoreStandIn.install()
        val backend = StubBackend()
        // The port that start returns, not the 0 passed in, is what goes into the URL.
        val port = backend.start(0)
        System.setProperty(API_BASE_PROPERTY, "http://127.0.0.1:$port")
        return backend
    }

    /**
     * Turns the main looper for [ms] of real time, a frame at a time, so network replies and
     * animations land. Frames wait for their time ([ShadowChoreographer.setPaused]), so an endless
     * animation can't hold the looper.
     */
    fun settle(ms: Long = 1500) {
        ShadowChoreographer.setPaused(true)
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Each turn advances the looper clock by 16 ms and then sleeps 16 ms of real time,
            // which gives real background threads a chance to post their replies. The default 1500
            // ms comes to about 90 turns, or fewer if idling takes time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }

    /** Draws the window's decor view into [file] as a PNG. */
    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
