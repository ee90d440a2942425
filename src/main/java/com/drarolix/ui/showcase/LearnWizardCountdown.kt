package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.obd.CanTapEngine
import com.drarolix.core.obd.CatchPhase

import kotlinx.coroutines.delay

internal suspend fun learnWizardCountdown(engine: CanTapEngine, remain: MutableState<Int>) {
    engine.beginCapture()
    // Counts down once per second until the engine arms itself or time runs out
    for (t in 9 downTo 0) {
        delay(1000)
        setLearnWizardRemain(remain, t)
        if (engine.state.value.catchPhase == CatchPhase.Armed) break
    }
    // Always runs, whether the engine armed itself or all ten ticks passed.
    engine.localArm()
}

/** Publishes the seconds left of the bus-idle countdown to the wizard. */
private fun setLearnWizardRemain(remain: MutableState<Int>, t: Int) {
    remain.value = t
}
