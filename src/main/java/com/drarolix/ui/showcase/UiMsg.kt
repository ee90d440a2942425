package com.drarolix.ui.showcase

import androidx.compose.runtime.mutableStateListOf
import com.drarolix.core.model.CitationDto

/** A chat bubble. [tools] is the tool-timeline ("what the assistant did"). [undos] lists
 *  the reversible actions of this turn. */
data class UiMsg(
    val role: String,
    val text: String,
    val streaming: Boolean = false,
    val tools: List<String> = emptyList(),
    val undos: MutableList<UndoItem> = mutableStateListOf(),
    val id: String = "",
    val citations: List<CitationDto> = emptyList(),
)
