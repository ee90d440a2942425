package com.drarolix.ui.components

/** Tone of a [GcChip]: neutral, accent, warning or bad. */
enum class GcChipTone { Neutral, Accent, Warn, Bad }
