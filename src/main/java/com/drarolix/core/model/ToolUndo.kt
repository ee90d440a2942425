package com.drarolix.core.model

// ── Assistant ─────────────────────────────────────────────────────────────────

/**
 * Rückgängig-Handle eines Tool-Ergebnisses: Art der Aktion, betroffene ID
 * und ggf. Fahrzeug samt vorherigem Kilometerstand.
 */
data class ToolUndo(
    val kind: String,
    val id: String? = null,
    val vehicleId: String? = null,
    val previousKm: Long? = null,
)
