package com.drarolix.core.net

/** Result of a login: whether the user already has a workspace. */
data class LoginResult(val hasWorkspace: Boolean)
