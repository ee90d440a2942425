/*
 * The three dashboard modes; DefaultLayouts.forMode maps each to cards.
 */
package com.drarolix.core.obd

enum class DashboardMode { SIMPLE, ADVANCED, SERVICE }
