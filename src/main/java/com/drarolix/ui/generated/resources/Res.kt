/*
 * Declares the theme's two font resources as lazy extension properties on Res.font. Each is one
 * FontResource holding one ResourceItem whose asset path is PATH_PREFIX plus the file's path.
 */
@file:OptIn(InternalResourceApi::class)

package com.drarolix.ui.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The app's Compose resources, in the form the Compose Multiplatform resources plugin generates:
 * only the two fonts of the theme. On Android the library opens each item's path from the app's
 * assets, so the files sit in src/main/assets under [PATH_PREFIX]: copies of DejaVu Sans and DejaVu
 * Sans Mono (Debian fonts-dejavu-core, Bitstream Vera licence) stand in for Geist and Geist Mono.
 */
object Res {
    /** Font resources: [geist] and [geist_mono]. */
    object font
}

/** Asset folder of this package's resources, as the plugin lays it out. */
private const val PATH_PREFIX: String = "composeResources/com.drarolix.ui.generated.resources/"

/** The sans font of the theme (font/geist.ttf). */
val Res.font.geist: FontResource by lazy {
    // Built on first read and reused afterwards. The empty qualifier set makes this single file
    // apply whatever the locale, theme or density.
    FontResource("font:geist", setOf(ResourceItem(setOf(), "${PATH_PREFIX}font/geist.ttf", -1, -1)))
}

/** The mono font of the theme (font/geist_mono.ttf). */
val Res.font.geist_mono: FontResource by lazy {
    // Built the same way as geist, but points at the mono file.
    FontResource("font:geist_mono", setOf(ResourceItem(setOf(), "${PATH_PREFIX}font/geist_mono.ttf", -1, -1)))
}
