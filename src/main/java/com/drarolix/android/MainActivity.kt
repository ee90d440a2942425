package com.drarolix.android

import android.Manifest
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import com.drarolix.android.audio.AndroidAudioPlayerFactory
import com.drarolix.android.auth.AndroidAuthBridge
import com.drarolix.android.obd.CanTapBleScanner
import com.drarolix.android.platform.AndroidAppPrefs
import com.drarolix.android.obd.ObdScreen
import com.drarolix.android.platform.AndroidPlatformServices
import com.drarolix.android.receipts.AndroidReceiptScanner
import com.drarolix.android.voice.AndroidVoiceRecorder
import com.drarolix.core.GcSession
import com.drarolix.core.net.GcApi
import com.drarolix.core.net.buildGcClient
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.showcase.AppShell
import com.drarolix.ui.showcase.AuthFlow
import com.drarolix.ui.showcase.OnboardingGate
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.launch

/** The launcher Activity: the app's theme, with the theme the user chose, around [AppRoot]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AndroidAppPrefs(this)
        setContent {
            val version by prefs.version.collectAsState()
            val theme = remember(version) { prefs.get(AppPrefs.THEME) ?: "system" }
            DraroLixTheme(theme) { AppRoot(this, prefs) }
        }
    }
}

/**
 * App root: composes the shared [AppShell]/[AuthFlow] and injects the Android-specific
 * seams — token storage, credential bridge, and the Android BLE CAN-Bus
 * driver + ObdScreen.
 */
@Composable
fun AppRoot(context: Context, prefs: AppPrefs) {
    // Remembered so the session, client and bridge survive recomposition. The api shares this
    // session for its tokens.
    val session = remember { GcSession(AndroidTokenStore(context)) }
    val api = remember { GcApi(buildGcClient(session), session) }
    val bridge = remember { AndroidAuthBridge(context, api) }
    // Microphone recorder; the permission request goes through the launcher.
    val recorder = remember { AndroidVoiceRecorder(context) }
    // The permission result is passed back to the recorder that asked for it.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        recorder.onPermissionResult(granted)
    }
    // The launcher must be registered during composition, so the recorder gets a lambda that
    // launches it. Keying on recorder runs this once per remembered instance.
    LaunchedEffect(recorder) { recorder.setRequestPermission { micLauncher.launch(Manifest.permission.RECORD_AUDIO) } }
    // Receipt scanner capturing through the camera.
    val scanner = remember { AndroidReceiptScanner(context) }
    val camLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        scanner.onCaptured(ok)
    }
    LaunchedEffect(scanner) { scanner.setLaunch { uri -> camLauncher.launch(uri) } }
    // Platform services; content picking goes through the launcher.
    val services = remember { AndroidPlatformServices(context) }
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        services.onPicked(uri)
    }
    LaunchedEffect(services) { services.setLaunchPick { mime -> pickLauncher.launch(mime) } }
    val audioFactory = remember { AndroidAudioPlayerFactory() }
    // Recomposes on every session state change, so signing in or out swaps between AppShell and
    // AuthFlow.
    val auth by session.state.collectAsState()
    // Tied to this composition and cancelled when AppRoot leaves it. Sign-out is launched here
    // from a click handler.
    val scope = rememberCoroutineScope()

    // Restore a persisted session on launch. Hold a neutral splash until the token restore
    // and resume settle, so a relaunching user never flashes the sign-in screen before
    // landing. An unauthenticated first run still reaches AuthFlow.
    var booting by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        session.bootstrap()
        // A resume is attempted only when bootstrap restored a token, and runCatching keeps a
        // failed resume from skipping the next line, which would leave the splash up for good.
        if (session.token != null) runCatching { api.resume() }
        booting = false
    }

    // The splash is checked before auth, so the sign-in screen never renders while the stored
    // session is still being restored.
    if (booting) {
        BootSplash()
    } else if (auth.authenticated) {
        // On-device deck store; OBD screen and BLE scanner.
        val deckStore = remember { AndroidDeckStore(context) }
        // A new user without a car adds one before the shell.
        OnboardingGate(api) {
        AppShell(
            api = api,
            userName = auth.user?.displayName,
            onSignOut = { scope.launch { session.signOut() } },
            obdContent = { ObdScreen(api, services, prefs) },
            obdScannerFactory = { CanTapBleScanner(context) },
            deckStore = deckStore,
            authBridge = bridge,
            voiceRecorder = recorder,
            receiptScanner = scanner,
            platformServices = services,
            prefs = prefs,
            audioFactory = audioFactory,
            session = session,
        )
        }
    } else {
        AuthFlow(api, bridge)
    }
}

/** Neutral splash held until the stored session resolves. Reuses the shared [GcScreen] surface. */
@Composable
private fun BootSplash() {
    com.drarolix.ui.components.GcScreen { Text("Autoloom") }
}
