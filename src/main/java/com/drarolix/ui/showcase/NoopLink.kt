/*
 * A CanTapLink that always reports itself open and does nothing on open, send, onLine or close.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.CanTapLink

internal object NoopLink : CanTapLink {
    override val isOpen: Boolean = true
    override suspend fun open() {}
    override suspend fun send(cmd: String) {}
    override fun onLine(cb: (String) -> Unit) {}
    override suspend fun close() {}
}
