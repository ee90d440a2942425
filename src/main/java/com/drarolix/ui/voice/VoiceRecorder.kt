package com.drarolix.ui.voice

/**
 * Abstraction over microphone capture.
 */
interface VoiceRecorder {
    /** True if recording is wired up on the current platform. */
    val available: Boolean

    /** Begin capturing audio. Returns whether capture started. */
    suspend fun start(): Boolean

    /** Stop capturing and return the encoded recording. */
    suspend fun stopAndEncode(): Pair<String, String>?

    /** Stop capturing without producing audio. */
    fun cancel()
}
