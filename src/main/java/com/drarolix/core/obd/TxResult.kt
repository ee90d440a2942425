package com.drarolix.core.obd

/** Compteur d'écritures CAN réussies/échouées. */
data class TxResult(val ok: Int, val fail: Int) { val landed get() = ok > 0 }
