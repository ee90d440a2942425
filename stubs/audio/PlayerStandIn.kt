/*
 * Stand-in for audio playback under Robolectric (test scope). ShadowMediaPlayer learns the length
 * of each URL it is given by fetching it (a WAV, as the stand-in backend serves voice notes: data
 * bytes over the byte rate), so a note plays as long as it was recorded; a URL that cannot be read
 * or is no WAV reports a playback error at once. PlayerStandIn.install() puts it in place.
 */
package com.drarolix.stubs.audio

import android.media.MediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Takes each source's length from its WAV header alone, as data bytes over the byte rate, without
 * decoding anything; unlike Android's MediaPlayer, which also plays MP3, AAC and Ogg, any non-WAV
 * source fails here.
 */
object PlayerStandIn {
    fun install() = ShadowMediaPlayer.setMediaInfoProvider { source ->
        val ms = runCatching { wavMillis(URL(url(source)).readBytes()) }.getOrNull()
        ShadowMediaPlayer.MediaInfo(ms ?: 0, 0).apply {
            if (ms == null) scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        }
    }

    /** The URL a DataSource was made from (DataSource keeps it to itself). */
    private fun url(source: DataSource): String =
        DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

    /** Length in milliseconds of a RIFF/WAVE file; null when [bytes] is not one. */
    private fun wavMillis(bytes: ByteArray): Int? {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 44 || String(bytes, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(bytes, 8, 4, Charsets.ISO_8859_1) != "WAVE") return null
        var i = 12
        var byteRate = 0
        while (i + 8 <= bytes.size) {
            val id = String(bytes, i, 4, Charsets.ISO_8859_1)
            val len = buf.getInt(i + 4)
            if (id == "fmt ") byteRate = buf.getInt(i + 16)
            if (id == "data" && byteRate > 0) return (minOf(len, bytes.size - i - 8).toLong() * 1000 / byteRate).toInt()
            i += 8 + len + (len and 1)
        }
        return null
    }
}
