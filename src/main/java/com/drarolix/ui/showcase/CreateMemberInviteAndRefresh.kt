/*
 * Creates an invite with the fixed role "member" for email, then sets a status message in msg,
 * clears inviteEmail and hands scope, api and both lists to membersPanelRefresh.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.model.WorkspaceInviteDto
import com.drarolix.core.model.WorkspaceMemberDto
import com.drarolix.core.net.GcApi
import kotlinx.coroutines.CoroutineScope

suspend fun createMemberInviteAndRefresh(
    api: GcApi,
    email: String,
    msg: MutableState<String?>,
    inviteEmail: MutableState<String>,
    scope: CoroutineScope,
    members: MutableState<List<WorkspaceMemberDto>>,
    invites: MutableState<List<WorkspaceInviteDto>>,
) {
    // Any exception from createInvite becomes null, so a failure only changes which message is
    // shown.
    val inv = runCatching { api.createInvite(email, "member") }.getOrNull()
    membersPanelSetMsg(msg, if (inv != null) "Запрошення створено." else "Не вдалося створити.")
    membersPanelSetInviteEmail(inviteEmail, "")
    membersPanelRefresh(scope, api, members, invites)
}
