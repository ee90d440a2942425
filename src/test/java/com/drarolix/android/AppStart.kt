/*
 * Boots the app once, end to end. It starts the backend, builds MainActivity through its full
 * lifecycle, settles the looper and writes a screenshot. The backend is stopped even on failure.
 */
package com.drarolix.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/**
 * The app's start (README: `mvn -B -q test -Dtest=AppStart`), not a test: the stand-in backend on
 * 127.0.0.1, MainActivity launched under Robolectric, a PNG of its screen once it settles.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        // Paused before the activity is built, so frames posted during setup also wait for their
        // time.
        ShadowChoreographer.setPaused(true)
        val backend = AppRun.startBackend()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The start.settleMs property overrides the 3000 ms wait; a non-numeric value throws
            // NumberFormatException.
            AppRun.settle(System.getProperty("start.settleMs")?.toLong() ?: 3000)
            val png = AppRun.screenshot(activity, File("target/app-start.png").absoluteFile)
            println("Screen: ${png.path}")
        } finally {
            backend.stop()
        }
    }
}
