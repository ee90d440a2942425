package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.model.DraftDto
import com.drarolix.core.net.GcApi

suspend fun deleteDraftAndRefresh(
    api: GcApi,
    draft: DraftDto,
    drafts: MutableState<List<DraftDto>>,
) {
    // Errors are ignored; the local removal below always happens.
    runCatching { api.deleteDraft(draft.kind, draft.key) }
    // A draft is named by its kind and key together, as in the delete request.
    drafts.value = drafts.value.filterNot { it.kind == draft.kind && it.key == draft.key }
}
