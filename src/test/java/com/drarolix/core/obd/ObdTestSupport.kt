package com.drarolix.core.obd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** Starts [ObdEngine.run] on a background thread of [scope]. */
fun CoroutineScope.startEngine(engine: ObdEngine): Job = launch(Dispatchers.Default) { engine.run() }

/** The first live state that satisfies [ok], failing after [ms]. */
suspend fun ObdEngine.awaitState(ms: Long = 5000, ok: (ObdLiveState) -> Boolean): ObdLiveState =
    withTimeout(ms) { state.first(ok) }
