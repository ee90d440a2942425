/*
 * Holds one paired device and flags it as a likely OBD adapter when its lowercased name contains
 * any listed substring.
 */
package com.drarolix.android.obd

data class ObdDevice(val name: String, val address: String) {
    val looksLikeObd: Boolean
        get() {
            val n = name.lowercase()
            return listOf("obd", "elm", "vlinker", "vgate", "icar", "carista",
                "konnwei", "viecar").any(n::contains)
        }
}
