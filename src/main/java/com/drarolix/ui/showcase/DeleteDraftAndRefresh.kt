package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.model.DraftDto
import com.drarolix.core.net.GcApi

suspend fun deleteDraftAndRefresh(
    api: GcApi,
    draft: DraftDto,
    drafts: MutableState<List<DraftDto>>,
) {
    // A failed server delete keeps the draft in the list, as the server still holds it.
    if (runCatching { api.deleteDraft(draft.kind, draft.key) }.isFailure) return
    // A draft is named by its kind and key together, as in the delete request.
    drafts.value = drafts.value.filterNot { it.kind == draft.kind && it.key == draft.key }
}
