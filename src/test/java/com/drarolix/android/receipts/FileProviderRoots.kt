/*
 * Clears FileProvider's private static sCache map by reflection, holding the map's lock while
 * clearing, so the next URI looks up its roots afresh.
 */
package com.drarolix.android.receipts

import androidx.core.content.FileProvider

/**
 * Forgets the roots FileProvider keeps per authority for the life of its class. Each Robolectric
 * test has its own data directory, so without this a later test's capture files lie outside the
 * roots an earlier test left behind.
 */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
    synchronized(cache) { cache.clear() }
}
