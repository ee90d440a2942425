package com.drarolix.core.obd

/**
 * One captured snapshot waiting to be read.
 *
 * [packedWindowBase64] is the packed sample window of [windowLen] entries;
 * [freezeFrame] holds the values reported at trigger time, not current ones.
 */
data class PendingSnapshot(
    val triggerCode: String,
    val triggerLabel: String,
    val packedWindowBase64: String,
    val windowLen: Int,
    val freezeFrame: Map<String, Double>,
)
