/*
 * Wraps the shared status dot, fixing its tone to danger and passing the caller's modifier
 * through, so only the pulse varies.
 */
package com.drarolix.android.obd

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.drarolix.ui.components.GcStatusDot
import com.drarolix.ui.components.GcTone

/** Recording light: a danger-coloured [GcStatusDot] that pulses while [live]. */
@Composable
fun PulseDot(live: Boolean, modifier: Modifier = Modifier) {
    GcStatusDot(GcTone.Danger, modifier, pulse = live)
}
