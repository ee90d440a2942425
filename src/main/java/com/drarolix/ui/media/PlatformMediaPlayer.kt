/*
 * Wraps a platform VideoView in Compose through AndroidView. url and isVideo are read only when
 * the factory builds the view.
 */
package com.drarolix.ui.media

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Plays the video or audio at [url] with the platform's player and its transport controls. Audio
 * has no picture to tap for the controls, so they stay shown; a video shows them on tap.
 */
@Composable
fun PlatformMediaPlayer(url: String, isVideo: Boolean, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                val controls = MediaController(ctx)
                // Anchoring the controller to the view places its bar over the player.
                controls.setAnchorView(this)
                setMediaController(controls)
                // show(0) keeps the controls up until they are hidden. It runs only once the media
                // is prepared.
                setOnPreparedListener { if (!isVideo) controls.show(0) }
                // The URI is set after the listeners, so the prepared callback is already in place
                // when loading finishes.
                setVideoURI(Uri.parse(url))
            }
        },
        modifier = modifier,
        // Leaving the composition stops playback and frees the player.
        onRelease = { it.stopPlayback() },
    )
}
