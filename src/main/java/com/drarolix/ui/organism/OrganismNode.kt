package com.drarolix.ui.organism

/** One node shown in the organism view. */
data class OrganismNode(
    val id: String,
    val label: String,
    val health: NodeHealth = NodeHealth.Ok,
    val severity: Float = 0.2f,
    val pulsing: Boolean = false,
)
