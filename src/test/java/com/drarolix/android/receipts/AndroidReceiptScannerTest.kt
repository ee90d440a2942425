/*
 * Drives AndroidReceiptScanner through captures that yield no photo. With no launch set it reports
 * unavailable and capture returns null. With a launch set, each capture passes a content URI to
 * the callback, which answers through onCaptured.
 */
package com.drarolix.android.receipts

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scanner's paths where no photo comes back. */
@RunWith(RobolectricTestRunner::class)
class AndroidReceiptScannerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun withoutALauncherOrAPhotoNothingIsCapturedAndNoFileIsLeft() = runBlocking {
        // Clears FileProvider's cached roots first, so URIs are built against this test's cache
        // directory.
        forgetFileProviderRoots()
        val scanner = AndroidReceiptScanner(context)
        assertFalse(scanner.available)
        assertNull(scanner.capture())

        // The camera was closed without a shot; then one that reported success but wrote nothing.
        val asked = mutableListOf<String>()
        scanner.setLaunch { uri -> asked += uri.toString(); scanner.onCaptured(false) }
        assertNull(scanner.capture())
        scanner.setLaunch { uri -> asked += uri.toString(); scanner.onCaptured(true) }
        assertNull(scanner.capture())
        // Each capture got its own receipt- URI under the captures path, and afterwards the cache
        // directory holds no receipt- files, so failed captures leave nothing behind.
        assertEquals(listOf(true, true), asked.map { it.startsWith("content://com.drarolix.android.fileprovider/captures/receipt-") })
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.startsWith("receipt-") })
    }
}
