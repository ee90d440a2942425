package com.drarolix.ui.showcase

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.drarolix.core.GcSession
import com.drarolix.core.net.GcApi
import com.drarolix.ui.audio.AudioPlayerFactory
import com.drarolix.ui.auth.AuthBridge
import com.drarolix.ui.deck.DeckStore
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.receipts.ReceiptScanner
import com.drarolix.ui.voice.VoiceRecorder

/** Recomposition callback that re-invokes the app shell with its captured arguments. */
class AppShellRecomposer(
    private val api: GcApi,
    private val userName: String,
    private val onSignOut: Function0<Unit>,
    private val obdContent: Function2<Composer, Int, Unit>,
    private val obdScannerFactory: Function0<Unit>,
    private val deckStore: DeckStore,
    private val authBridge: AuthBridge,
    private val voiceRecorder: VoiceRecorder,
    private val receiptScanner: ReceiptScanner,
    private val platform: PlatformServices,
    private val prefs: AppPrefs,
    private val audioPlayerFactory: AudioPlayerFactory,
    private val session: GcSession,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changedFlags differ per call; changed, changed1 and defaults stay as
     * captured.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Arguments are passed by position, so reordering the fields or recomposeAppShell's
        // parameters would silently swap same-typed values such as onSignOut and
        // obdScannerFactory or changed and changed1.
        return recomposeAppShell(api, userName, onSignOut, obdContent, obdScannerFactory, deckStore, authBridge, voiceRecorder, receiptScanner, platform, prefs, audioPlayerFactory, session, modifier, changed, changed1, defaults, composer, changedFlags)
    }
}
