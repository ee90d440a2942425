package com.drarolix.core.obd

/** A CAN frame caught while learning a new action: its ID, payload hex and how often it was seen. */
data class NewCandidate(
    val canId: Int,
    val dataHex: String,
    val count: Int,
)
