package com.drarolix.core.obd

/** Фаза машины состояний обучения. */
enum class CatchPhase { Idle, Learning, Armed }
