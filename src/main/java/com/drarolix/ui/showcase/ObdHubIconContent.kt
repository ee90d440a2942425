/*
 * Draws the bolt icon with the accent-contrast color, and its opacity follows the value from
 * `rememberBreath`.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors

/** Pulsująca ikona błyskawicy w kolorze tekstu na akcencie. */
private class ObdHubIconContent(private val c: GcColors) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val alpha = rememberBreath()
    // Alpha is applied in the graphics layer, changing opacity without altering the icon's size or
    // tint.
    GcIcon(GcIconKind.Bolt, Modifier.graphicsLayer { this.alpha = alpha }, c.fgOnAccent, 15.dp)
  }
}
