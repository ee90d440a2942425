/*
 * Keeps settings in a HashMap; a null value removes the key, and every set raises version, even
 * when the value is unchanged, so collectors see each write.
 */
package com.drarolix.ui.showcase

import com.drarolix.ui.platform.AppPrefs
import kotlinx.coroutines.flow.MutableStateFlow

/** Settings kept in memory for the screen tests, as AndroidAppPrefs keeps them on the device. */
class MemPrefs : AppPrefs {
    private val map = HashMap<String, String>()
    override val version = MutableStateFlow(0)
    override fun get(key: String): String? = map[key]
    override fun set(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
        version.value++
    }
}
