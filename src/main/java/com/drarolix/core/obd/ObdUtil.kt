package com.drarolix.core.obd

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.datetime.Clock

/**
 * Wall-clock time, so it jumps if the system clock changes.
 */
fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

@OptIn(ExperimentalEncodingApi::class)
fun base64(bytes: ByteArray): String = Base64.Default.encode(bytes)

/** One decimal place with a dot, whatever the device locale (12.345 → "12.3"); also used in CSV cells. */
fun format1(v: Double): String = String.format(java.util.Locale.ROOT, "%.1f", v)
