package com.drarolix.ui.showcase

/**
 * Reordering these constants changes their ordinals and the order of entries.
 */
private enum class Tab(val label: String) {
    CONTROL("Керування"),
    MONITOR("Монітор"),
    AUTO("Авто"),
}
