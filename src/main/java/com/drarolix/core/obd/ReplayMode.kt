/*
 * Three replay modes; only DURATION makes ReplayParams derive its count from durationMs.
 */
package com.drarolix.core.obd

enum class ReplayMode { TAP, HOLD, DURATION }
