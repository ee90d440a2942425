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
class ShellScreenRecomposer(
    private val route: String,
    private val api: GcApi,
    private val question: String,
    private val onSignOut: Function0<Unit>,
    private val obdContent: Function2<Composer, Int, Unit>,
    private val obdScannerFactory: Function0<Unit>,
    private val authBridge: AuthBridge,
    private val voiceRecorder: VoiceRecorder,
    private val receiptScanner: ReceiptScanner,
    private val platform: PlatformServices,
    private val prefs: AppPrefs,
    private val audioPlayerFactory: AudioPlayerFactory,
    private val session: GcSession,
    private val deckOpen: Boolean,
    private val onNavigate: Function1<Any?, Unit>,
    private val onQuestion: Function1<Any?, Unit>,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changedFlags differ per call; changed and defaults stay as captured.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Arguments are passed by position, so reordering the fields or recomposeShellScreen's
        // parameters would silently swap same-typed values such as route and question or onSignOut
        // and obdScannerFactory.
        return recomposeShellScreen(route, api, question, onSignOut, obdContent, obdScannerFactory, authBridge, voiceRecorder, receiptScanner, platform, prefs, audioPlayerFactory, session, deckOpen, onNavigate, onQuestion, changed, defaults, composer, changedFlags)
    }
}
