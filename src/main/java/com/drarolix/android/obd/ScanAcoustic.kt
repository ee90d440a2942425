/*
 * Runs an acoustic scan for the given RPM, publishes the result to the state holder, and only then
 * clears the busy flag.
 */
package com.drarolix.android.obd

import androidx.compose.runtime.MutableState

import com.drarolix.core.obd.AcousticAnalyzer

suspend fun scanAcoustic(
    capture: AcousticCapture,
    rpm: Double,
    acoustic: MutableState<AcousticAnalyzer.AcousticResult?>,
    acousticBusy: MutableState<Boolean>,
) {
    val result = capture.scan(rpm)
    acoustic.value = result
    acousticBusy.value = false
}
