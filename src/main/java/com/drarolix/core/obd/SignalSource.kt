package com.drarolix.core.obd

/** Where a signal reading came from. */
enum class SignalSource {
    /**
     * Ordinals follow declaration order, so reordering entries changes any ordinal comparison.
     */
    STANDARD,        // OBD-II Mode 01
    COMMUNITY,       // documented/contributed by other riders
    CBF,             // locally discovered internal byte
    SELF_CALIBRATED, // baseline learned from this rider's own normal operation
    EMPIRICAL,       // empirically correlated
}
