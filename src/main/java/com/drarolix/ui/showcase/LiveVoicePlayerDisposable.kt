/*
 * Releases the held audio player when its disposable effect is disposed; a null player is skipped.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.DisposableEffectResult
import com.drarolix.ui.audio.AudioPlayer

class LiveVoicePlayerDisposable(private val player: AudioPlayer?) : DisposableEffectResult {
    override fun dispose() {
        player?.release()
    }
}
