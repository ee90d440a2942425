package com.drarolix.core.net

import com.drarolix.core.model.ChatSummaryDto

/** Orders chats by `updatedAt`, newest first; a missing value counts as an empty string. */
class ChatUpdatedAtDescComparator : Comparator<ChatSummaryDto> {
    /**
     * Arguments are swapped for descending order. Raw strings are compared, so a missing value
     * sorts last.
     */
    override fun compare(a: ChatSummaryDto, b: ChatSummaryDto) =
        compareValues(b.updatedAt ?: "", a.updatedAt ?: "")
}
