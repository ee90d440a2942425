/*
 * Declares a streaming audio player contract that exposes playback state and position as
 * StateFlows, with play, pause, resume, seek and release commands.
 */
package com.drarolix.ui.audio

import kotlinx.coroutines.flow.StateFlow

/**
 * Minimal streaming audio playback contract.
 */
interface AudioPlayer {
    val isPlaying: StateFlow<Boolean>
    val positionSec: StateFlow<Double>
    fun play(url: String)
    fun pause()
    fun resume()
    fun seekTo(seconds: Double)
    fun release()
}
