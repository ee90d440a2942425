/*
 * Changes a member's role to next, then passes the member and invite lists to membersPanelRefresh.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.model.WorkspaceInviteDto
import com.drarolix.core.model.WorkspaceMemberDto
import com.drarolix.core.net.GcApi
import kotlinx.coroutines.CoroutineScope

suspend fun updateMemberRoleAndRefresh(
    api: GcApi,
    dto: WorkspaceMemberDto,
    next: String,
    scope: CoroutineScope,
    members: MutableState<List<WorkspaceMemberDto>>,
    invites: MutableState<List<WorkspaceInviteDto>>,
) {
    // Errors are discarded, so the refresh runs even when the role change fails; next is sent as
    // given.
    runCatching { api.updateMemberRole(dto.id, next) }
    membersPanelRefresh(scope, api, members, invites)
}
