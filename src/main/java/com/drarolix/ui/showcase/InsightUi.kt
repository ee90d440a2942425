/*
 * Pairs one insight text with its icon kind and tone.
 */
package com.drarolix.ui.showcase

import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcTone

data class InsightUi(val icon: GcIconKind, val text: String, val tone: GcTone)
