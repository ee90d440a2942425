/*
 * Stores the values that liveVoiceContent needs as a function object taking a Composer and an Int.
 * The call can then run again later with only those two values supplied. Each invocation passes
 * the stored values unchanged, together with the composer and flags it receives.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.drarolix.core.model.VoiceTranscriptDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.audio.AudioPlayer

class LiveVoiceContentLambda(
    val dto: VoiceTranscriptDto,
    val api: GcApi,
    val onReload: () -> Unit,
    val modifier: Modifier,
    val player: AudioPlayer,
    val playing: Boolean,
    val onPlayToggle: (String) -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer?, Int) -> Unit {
    /**
     * The changed and defaults values are fixed when the object is built, while composer and flags
     * come fresh from each caller.
     */
    override fun invoke(
        composer: Composer?,
        flags: Int,
    ) {
        liveVoiceContent(
            dto,
            api,
            onReload,
            modifier,
            player,
            playing,
            onPlayToggle,
            changed,
            defaults,
            composer,
            flags,
        )
    }
}
