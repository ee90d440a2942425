package com.drarolix.android.audio

import com.drarolix.ui.audio.AudioPlayer
import com.drarolix.ui.audio.AudioPlayerFactory

/** Android [AudioPlayerFactory] — instantiates an [AndroidAudioPlayer]
 * (backed by [android.media.MediaPlayer]). */
class AndroidAudioPlayerFactory : AudioPlayerFactory {
    /**
     * Each call returns a new player with its own coroutine scope and state.
     */
    override fun create(): AudioPlayer = AndroidAudioPlayer()
}
