package com.drarolix.core

import com.drarolix.core.data.TokenStore
import com.drarolix.core.model.CurrentUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the current session token and auth state.
 *
 * [token] and [workspaceId] can be read synchronously from any thread.
 * [state] is the auth state to observe; a non-null [paywall] value carries the
 * message of a paywall to present.
 */
class GcSession(
    private val store: TokenStore,
) {
    @Volatile
    var token: String? = null
        private set

    @Volatile
    var workspaceId: String? = null
        private set

    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** Non-null while a paywall message should be shown. */
    private val _paywall = MutableStateFlow<String?>(null)
    val paywall: StateFlow<String?> = _paywall.asStateFlow()

    /** Seed the in-memory token from the store. */
    suspend fun bootstrap() {
        // A null stored token leaves the state as it was; only a present token marks it
        // authenticated.
        token = store.get()
        if (token != null) _state.value = _state.value.copy(authenticated = true)
    }

    /**
     * The in-memory token is set before the store write, so synchronous readers see it first;
     * user, workspace and role are kept.
     */
    suspend fun setToken(value: String?) {
        token = value
        store.set(value)
        _state.value = _state.value.copy(authenticated = value != null)
    }

    fun applyIdentity(user: CurrentUser, workspaceId: String?, role: String) {
        this.workspaceId = workspaceId
        // Replaces the whole state; authenticated comes from the current token, not from the
        // identity passed in.
        _state.value = AuthState(
            authenticated = token != null,
            user = user,
            workspaceId = workspaceId,
            role = role,
        )
    }

    /** Switch to another workspace, keeping the current role unless one is given. */
    fun switchWorkspace(workspaceId: String, role: String = _state.value.role) {
        this.workspaceId = workspaceId
        _state.value = _state.value.copy(workspaceId = workspaceId, role = role)
    }

    fun raisePaywall(message: String) {
        _paywall.value = message
    }

    fun dismissPaywall() {
        _paywall.value = null
    }

    suspend fun signOut() {
        token = null
        workspaceId = null
        store.set(null)
        // Resets to the default AuthState, so role goes back to "owner".
        _state.value = AuthState()
    }
}
