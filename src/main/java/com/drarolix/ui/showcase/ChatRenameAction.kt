/*
 * Invoking hands the rename callback the whole chat, not its id.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.ChatSummaryDto

class ChatRenameAction(private val onRename: (ChatSummaryDto) -> Unit, private val ch: ChatSummaryDto) : () -> Unit {
    override fun invoke() = onRename(ch)
}
