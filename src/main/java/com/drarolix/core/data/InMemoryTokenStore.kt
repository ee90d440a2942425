package com.drarolix.core.data

/** Token store that keeps the token in memory only. */
class InMemoryTokenStore(initial: String? = null) : TokenStore {
    /**
     * Starts from initial; the value is lost with the instance.
     */
    private var token: String? = initial
    override suspend fun get(): String? = token
    override suspend fun set(token: String?) {
        this.token = token
    }
}
