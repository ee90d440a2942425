package com.drarolix.core.obd

/** Types de trigger capture-on-demand. */
sealed class Trigger {
    /** Match sur un couple CAN_ID + préfixe hex payload. */
    data class FrameMatch(val canId: Int, val prefix: String = "") : Trigger()
    /** Touche opérateur / fin de stage. */
    object Manual : Trigger()
}
