package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.model.WorkspaceInviteDto
import com.drarolix.core.model.WorkspaceMemberDto
import com.drarolix.core.net.GcApi
import kotlinx.coroutines.CoroutineScope

// A failed revoke is ignored; the member and invite lists are reloaded either way.
suspend fun revokeInviteAndRefresh(
    api: GcApi,
    invite: WorkspaceInviteDto,
    scope: CoroutineScope,
    membersState: MutableState<List<WorkspaceMemberDto>>,
    invitesState: MutableState<List<WorkspaceInviteDto>>,
) { runCatching { api.revokeInvite(invite.id) }
    // Reloading rather than removing the invite locally keeps both lists matching the server,
    // whether or not the revoke succeeded.
    membersPanelRefresh(scope, api, membersState, invitesState) }
