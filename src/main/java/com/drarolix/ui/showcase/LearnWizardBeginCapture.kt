/*
 * Asks the CAN tap engine to start capturing; nothing else happens.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.CanTapEngine

private suspend fun learnWizardBeginCapture(engine: CanTapEngine) {
    engine.beginCapture()
}
