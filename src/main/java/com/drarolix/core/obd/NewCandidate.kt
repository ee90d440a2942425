package com.drarolix.core.obd

/** A frame seen during a button capture that is not part of the bus idle, with how often it was seen. */
data class NewCandidate(val canId: Int, val dataHex: String, val count: Int)
