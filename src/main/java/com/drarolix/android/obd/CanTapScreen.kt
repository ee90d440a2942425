/*
 * Shows LiveComfort with a factory for BLE scanners built on the current context; remember keeps
 * one factory until that context changes.
 */
package com.drarolix.android.obd

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.showcase.LiveComfort

@Composable
fun CanTapScreen(prefs: AppPrefs?, onBack: () -> Unit) {
    val context = LocalContext.current
    LiveComfort(
        scannerFactory = remember(context) { { CanTapBleScanner(context) } },
        prefs = prefs,
        onBack = onBack,
    )
}
