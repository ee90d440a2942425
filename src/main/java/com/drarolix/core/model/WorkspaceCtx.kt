/*
 * Serializable pair of workspace reference and membership, each defaulting when absent.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceCtx(
    val workspace: WorkspaceRef = WorkspaceRef(),
    val membership: Membership = Membership(),
)
