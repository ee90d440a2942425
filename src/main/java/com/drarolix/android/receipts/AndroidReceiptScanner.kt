/*
 * Turns one camera shot into receipt bytes. capture creates a timestamped cache file, passes its
 * FileProvider URI to the launcher and suspends on a deferred that onCaptured completes. setLaunch
 * must run first, or capture returns null and available stays false. The file is always deleted
 * afterwards, so only the in-memory bytes survive.
 */
package com.drarolix.android.receipts

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider

import com.drarolix.ui.platform.sha256Hex
import com.drarolix.ui.receipts.ReceiptCapture
import com.drarolix.ui.receipts.ReceiptScanner

import kotlinx.coroutines.CompletableDeferred

import java.io.File

/** Authority of the app's FileProvider (AndroidManifest.xml, res/xml/file_paths.xml). */
private const val AUTHORITY = "com.drarolix.android.fileprovider"

/**
 * Captures receipt photos with the device camera. Each capture makes a file in the cache, hands its
 * FileProvider URI to the camera through the launcher given to [setLaunch] (AppRoot's TakePicture
 * launcher) and, once [onCaptured] reports, returns the bytes the camera wrote there.
 */
class AndroidReceiptScanner(private val context: Context) : ReceiptScanner {
    private var launch: ((Uri) -> Unit)? = null
    private var pending: CompletableDeferred<Boolean>? = null

    /** Usable once the launcher is set on a device that has a camera. */
    override val available: Boolean
        get() = launch != null && context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /** Sets how the camera is started for an output URI. */
    fun setLaunch(launch: (Uri) -> Unit) {
        this.launch = launch
    }

    /** The camera's answer to the running capture: [ok] when it wrote the photo. */
    fun onCaptured(ok: Boolean) {
        // With no capture running, the answer is dropped.
        pending?.complete(ok)
    }

    override suspend fun capture(): ReceiptCapture? {
        val launch = launch ?: return null
        val file = File(context.cacheDir, "receipt-${System.currentTimeMillis()}.jpg")
        val answer = CompletableDeferred<Boolean>()
        pending = answer
        try {
            launch(FileProvider.getUriForFile(context, AUTHORITY, file))
            // A cancelled shot, or one that left the file empty, captures nothing.
            val bytes = file.takeIf { answer.await() && it.length() > 0 }?.readBytes() ?: return null
            return ReceiptCapture(bytes, sha256Hex(bytes), "image/jpeg", file.name)
        } finally {
            pending = null
            // Runs even when the awaiting coroutine is cancelled, so no photo is left in the
            // cache.
            file.delete()
        }
    }
}
