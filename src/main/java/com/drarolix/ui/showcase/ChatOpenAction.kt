/*
 * Invoking calls the open callback with the captured chat's id.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.ChatSummaryDto

class ChatOpenAction(private val onOpen: (String) -> Unit, private val ch: ChatSummaryDto) : () -> Unit {
    override fun invoke() = onOpen(ch.id)
}
