/*
 * Waits up to timeoutMs for any node with exactly this text, then returns a matcher for it that
 * fails on use if several nodes match.
 */
package com.drarolix.ui.showcase

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule

/** Waits until a node shows [text] (the network replies of the live screens land meanwhile), and returns it. */
fun ComposeContentTestRule.waitForText(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    return onNode(hasText(text))
}
