@file:JvmName("GcMotionKt")

package com.drarolix.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Default is the same object provided by DraroLixTheme, so reads outside it match.
 */
val LocalGcMotion = staticCompositionLocalOf { GcMotion }
