/*
 * Holds the values an info sheet body needs. When Compose invokes it with a Composer and a change
 * flag, it passes them all to infoSheetBody in one call.
 */
package com.drarolix.android.obd

import androidx.compose.runtime.Composer

import com.drarolix.core.obd.PidKind

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

// Composable callback that forwards its captured values to infoSheetBody.
class InfoSheetComposeLambda(
    val kind: PidKind,
    val readings: Map<*, *>,
    val history: Map<*, *>,
    val extremes: Map<*, *>,
    val bands: Map<*, *>,
    val pinned: Set<*>,
    val related: Function2<*, *, *>,
    val onPin: Function0<*>,
    val changedA: Int,
    val changedB: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The stored changedA and changedB go before the composer, and this call's changed flag
        // goes last.
        infoSheetBody(kind, readings, history, extremes, bands, pinned, related, onPin, changedA, changedB, composer, changed);
    }
}
