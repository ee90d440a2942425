package com.drarolix.android.obd

import java.util.UUID

/** SPP (serial port profile) UUID. */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
