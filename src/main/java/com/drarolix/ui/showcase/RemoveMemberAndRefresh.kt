/*
 * Removes a workspace member by id, then passes the member and invite lists to
 * membersPanelRefresh.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.model.WorkspaceInviteDto
import com.drarolix.core.model.WorkspaceMemberDto
import com.drarolix.core.net.GcApi
import kotlinx.coroutines.CoroutineScope

suspend fun removeMemberAndRefresh(
    api: GcApi,
    dto: WorkspaceMemberDto,
    scope: CoroutineScope,
    members: MutableState<List<WorkspaceMemberDto>>,
    invites: MutableState<List<WorkspaceInviteDto>>,
) {
    // The failure is swallowed, so the refresh still runs whether or not the removal succeeded.
    runCatching { api.removeMember(dto.id) }
    membersPanelRefresh(scope, api, members, invites)
}
