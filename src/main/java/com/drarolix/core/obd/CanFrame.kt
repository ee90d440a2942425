package com.drarolix.core.obd

/** Один CAN-кадр: ID + байты. */
data class CanFrame(val canId: Int, val dataHex: String)
