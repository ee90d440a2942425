package com.drarolix.ui.auth

/**
 * Credential sign-in contract (Google ID token / passkey).
 */
interface AuthBridge {
    val googleAvailable: Boolean
    val passkeyAvailable: Boolean
    suspend fun signInWithGoogle(): Result<Unit>
    suspend fun registerPasskey(): Result<Unit>
    suspend fun signInWithPasskey(): Result<Unit>
}
