package com.drarolix.ui.components

// Tono semantico dei componenti.
enum class GcTone { Neutral, Accent, Success, Warning, Danger, Info }
