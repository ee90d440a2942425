package com.drarolix.core.obd

/**
 * Per-signal health state — the diagnostic layer. Every value the app shows resolves to
 * one of these.
 */
enum class SignalState { IDEAL, GOOD, WATCH, WARN, CRITICAL, NODATA }
