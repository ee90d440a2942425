package com.drarolix.android.platform

import android.content.Context
import androidx.core.content.edit
import com.drarolix.ui.platform.AppPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Flat string key -> value KV backed by SharedPreferences; every write bumps
 * [version] so observers can re-read on change.
 */
class AndroidAppPrefs(context: Context) : AppPrefs {
    private val sp = context.getSharedPreferences("gc_prefs", Context.MODE_PRIVATE)
    private val versionState = MutableStateFlow(0)
    override val version: StateFlow<Int> = versionState.asStateFlow()

    override fun get(key: String): String? = sp.getString(key, null)
    override fun set(key: String, value: String?) {
        // A null value removes the key, so get returns null afterwards.
        sp.edit { if (value == null) remove(key) else putString(key, value) }
        // Bumped even when the stored value is unchanged, so every set emits; the edit applies in
        // memory first, so observers re-reading see the new value.
        versionState.value += 1
    }
}
