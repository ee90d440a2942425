/*
 * Checks under Robolectric that AndroidTokenStore does three things: keeps a token across fresh
 * instances, never writes it as plain text into its preferences file, and forgets it when set to
 * null.
 */
package com.drarolix.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.drarolix.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidTokenStoreTest {
    @Test fun tokenIsKeptEncryptedAcrossInstancesAndCleared() = runBlocking {
        // Installed before any AndroidTokenStore is created, so every instance in the test sees
        // AndroidKeyStoreStandIn.
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        AndroidTokenStore(context).set("tok-123")
        // A new instance, as after a relaunch, reads the same token back.
        assertEquals("tok-123", AndroidTokenStore(context).get())
        val raw = context.getSharedPreferences("gc_secure_session", Context.MODE_PRIVATE).all
        // Scans the string form of every stored value, so the token must not show up under any
        // key.
        assertFalse(raw.values.any { it.toString().contains("tok-123") })
        AndroidTokenStore(context).set(null)
        assertNull(AndroidTokenStore(context).get())
    }
}
