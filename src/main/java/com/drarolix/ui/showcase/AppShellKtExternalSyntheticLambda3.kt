package com.drarolix.ui.showcase

import androidx.compose.runtime.Composer
import com.drarolix.core.GcSession
import com.drarolix.core.net.GcApi
import com.drarolix.ui.audio.AudioPlayerFactory
import com.drarolix.ui.auth.AuthBridge
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.receipts.ReceiptScanner
import com.drarolix.ui.voice.VoiceRecorder

/** Recomposition callback that re-invokes the shell screen with its captured arguments. */
class AppShellKtExternalSyntheticLambda3(
    private val title: String,
    private val api: GcApi,
    private val subtitle: String,
    private val onBack: Function0<Unit>,
    private val onOpen: Function2<Composer, Int, Unit>,
    private val onClose: Function0<Unit>,
    private val authBridge: AuthBridge,
    private val voiceRecorder: VoiceRecorder,
    private val receiptScanner: ReceiptScanner,
    private val platform: PlatformServices,
    private val prefs: AppPrefs,
    private val audioPlayerFactory: AudioPlayerFactory,
    private val session: GcSession,
    private val flag: Boolean,
    private val onSelect: Function1<Any?, Unit>,
    private val onChange: Function1<Any?, Unit>,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changedFlags differ per call; changed and defaults stay as captured.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Arguments are passed by position, so reordering the fields or recomposeShellScreen's
        // parameters would silently swap same-typed values such as title and subtitle or onBack
        // and onClose.
        return recomposeShellScreen(title, api, subtitle, onBack, onOpen, onClose, authBridge, voiceRecorder, receiptScanner, platform, prefs, audioPlayerFactory, session, flag, onSelect, onChange, changed, defaults, composer, changedFlags)
    }
}
