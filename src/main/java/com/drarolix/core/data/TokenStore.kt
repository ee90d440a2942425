package com.drarolix.core.data

/**
 * Persists the session token; a null token clears it.
 */
interface TokenStore {
    /**
     * Returns null when nothing is stored or after set(null).
     */
    suspend fun get(): String?
    suspend fun set(token: String?)
}
