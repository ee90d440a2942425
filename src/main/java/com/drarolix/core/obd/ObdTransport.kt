package com.drarolix.core.obd

/** Minimal byte transport for an ELM327 adapter; implemented per platform. */
interface ObdTransport {
    /**
     * Replies from command feed the parsers, which accept echo and prompts.
     */
    suspend fun open()
    suspend fun close()
    val isOpen: Boolean
    /** Send a command line (without trailing CR) and return the text up to the ">" prompt. */
    suspend fun command(cmd: String, timeoutMs: Long = 4000): String
}
