package com.drarolix.ui.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * On-device key/value settings. Observe [version] to re-read [get] after [set].
 */
interface AppPrefs {
    /**
     * Returns null when the key has no value.
     */
    fun get(key: String): String?
    fun set(key: String, value: String?)
    val version: StateFlow<Int>

    /**
     * Keys are stored as these strings; renaming one leaves values saved under the old key unread.
     */
    companion object {
        const val DATE_FORMAT = "date_format"
        const val TIME_FORMAT = "time_format"
        const val DISTANCE_UNIT = "distance_unit"
        const val WEEK_START = "week_start"
        const val THEME = "theme"
    }
}
