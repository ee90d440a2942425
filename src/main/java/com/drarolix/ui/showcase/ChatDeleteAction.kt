/*
 * Invoking it calls the delete callback with the captured chat's id.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.ChatSummaryDto

class ChatDeleteAction(private val onDelete: (String) -> Unit, private val ch: ChatSummaryDto) : () -> Unit {
    override fun invoke() = onDelete(ch.id)
}
