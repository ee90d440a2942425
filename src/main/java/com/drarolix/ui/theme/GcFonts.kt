/*
 * Builds two font families from bundled resources, each registering one resource file under
 * several weights. Both functions are composable because the Compose resources Font loader must
 * run inside composition.
 */
package com.drarolix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.drarolix.ui.generated.resources.Res
import com.drarolix.ui.generated.resources.geist
import com.drarolix.ui.generated.resources.geist_mono

import org.jetbrains.compose.resources.Font

/** Geist and Geist Mono font families loaded from Compose Multiplatform resources. */
@Composable
fun geistFamily(): FontFamily = FontFamily(
    Font(Res.font.geist, weight = FontWeight.Normal),
    Font(Res.font.geist, weight = FontWeight.Medium),
    Font(Res.font.geist, weight = FontWeight.SemiBold),
    Font(Res.font.geist, weight = FontWeight.Bold),
)

/**
 * Unlike geistFamily, this family has no Bold entry, so Bold text falls back to a nearby
 * registered weight chosen by Compose's font matching.
 */
@Composable
fun geistMonoFamily(): FontFamily = FontFamily(
    Font(Res.font.geist_mono, weight = FontWeight.Normal),
    Font(Res.font.geist_mono, weight = FontWeight.Medium),
    Font(Res.font.geist_mono, weight = FontWeight.SemiBold),
)
