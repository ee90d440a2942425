package com.drarolix.core.obd

/**
 * Rafale réduite : une fois un trigger déclenché, ignore les suivants
 * pendant refractorySamples échantillons.
 */
class TriggerDebouncer(private val refractorySamples: Long) {
    private var lastFired: Long? = null

    fun shouldFire(sampleIndex: Long): Boolean {
        val last = lastFired
        // The first call fires; with refractory 5 after firing at 10, 15 fires but 14 does not.
        val fire = last == null || sampleIndex - last >= refractorySamples
        if (fire) lastFired = sampleIndex
        return fire
    }
}
