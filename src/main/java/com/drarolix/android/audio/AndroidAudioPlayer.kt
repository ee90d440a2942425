/*
 * Plays one audio URL at a time with MediaPlayer and exposes whether it is playing and its
 * position as state flows. play drops any earlier player and prepares the new one asynchronously,
 * and a ticker coroutine on the main thread samples the position until pause, completion or
 * release cancels it. Control calls are wrapped in runCatching, so their errors are swallowed.
 */
package com.drarolix.android.audio

import android.media.AudioAttributes
import android.media.MediaPlayer

import com.drarolix.ui.audio.AudioPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidAudioPlayer : AudioPlayer {
    private var mp: MediaPlayer? = null
    private var ticker: Job? = null
    // A pause that comes before preparation finishes; the prepared listener then holds the start.
    private var paused = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionSec = MutableStateFlow(0.0)
    override val positionSec: StateFlow<Double> = _positionSec.asStateFlow()

    override fun play(url: String) {
        // Releasing first also clears paused, so a pause left over from the previous track cannot
        // stop this one from starting.
        release()
        mp = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            setDataSource(url)
            // Playback starts only after asynchronous preparation finishes, unless paused meanwhile;
            // until then isPlaying stays false.
            setOnPreparedListener {
                if (paused) return@setOnPreparedListener
                it.start()
                _isPlaying.value = true
                startTicker()
            }
            setOnCompletionListener {
                _isPlaying.value = false
                ticker?.cancel()
            }
            prepareAsync()
        }
    }

    override fun pause() {
        runCatching { mp?.pause() }
        paused = true
        _isPlaying.value = false
        ticker?.cancel()
    }

    override fun resume() {
        paused = false
        runCatching { mp?.start() }
        // The state is read back from the player. If resume comes before preparation finishes,
        // this reads false, and the prepared listener, now seeing paused cleared, starts playback
        // itself.
        _isPlaying.value = mp?.isPlaying ?: false
        if (_isPlaying.value) startTicker()
    }

    override fun seekTo(seconds: Double) {
        // Seconds become milliseconds, so 12.5 becomes 12500. The flow is set at once, so the new
        // position shows before the next tick.
        runCatching { mp?.seekTo((seconds * 1000).toInt()) }
        _positionSec.value = seconds
    }

    override fun release() {
        ticker?.cancel()
        runCatching { mp?.release() }
        mp = null
        paused = false
        _isPlaying.value = false
        _positionSec.value = 0.0
    }

    /** Polls the playback position every 200 ms into [positionSec]. */
    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            while (true) {
                runCatching {
                    // Milliseconds become seconds, so 83450 reads as 83.45.
                    mp?.let { _positionSec.value = it.currentPosition / 1000.0 }
                }
                delay(200)
            }
        }
    }
}
