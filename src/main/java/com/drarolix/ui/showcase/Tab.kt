/*
 * Declares three tabs in this order, each carrying its Ukrainian display label.
 */
package com.drarolix.ui.showcase

internal enum class Tab(val label: String) {
    CONTROL("Керування"),
    MONITOR("Монітор"),
    AUTO("Авто"),
}
