package net.torlabex.bridge

import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.io.File

import net.torlabex.bridge.flavor.BridgeFlavor
import net.torlabex.bridge.flight.FlightForegroundService
import net.torlabex.bridge.flight.FlightStore
import net.torlabex.bridge.ui.BridgeTheme

class MainActivity : ComponentActivity() {
    /**
     * Held as Compose state, so each change made by readGoogleToken or onClearToken recomposes
     * BridgeApp with the new value; null means no token is pending.
     */
    private val googleToken = mutableStateOf<String?>(null)

    /** Pull the native Google Sign-In deep-link token, if present. */
    private fun readGoogleToken(intent: android.content.Intent?) {
        // A null intent, or one without a data URI, leaves the current token as it is.
        val data = intent?.data ?: return
        if (data.scheme == "torlabex" && data.host == "auth") {
            googleToken.value = data.getQueryParameter("token")
        }
    }

    // When the activity is already alive, read the new intent's token and
    // try to connect again.
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // The token must come from this parameter, because getIntent still returns the original
        // launch intent unless setIntent is called.
        readGoogleToken(intent)
        BridgeFlavor.ensureConnected()
    }

    // Retry the connection whenever the app comes to the foreground.
    override fun onResume() {
        super.onResume()
        BridgeFlavor.ensureConnected()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw edge to edge and hide the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Handles the case where the deep link itself launched the activity instead of arriving
        // later through onNewIntent.
        readGoogleToken(intent)

        // The service URL setting: a launch-intent extra, else a system property, else production.
        val baseUrl = intent?.getStringExtra(SERVICE_URL) ?: System.getProperty(SERVICE_URL) ?: "https://bridge-service.example"
        // The same cache instance goes to both ApiClient and BridgeApp.
        val cache = FieldCache(filesDir)
        val api = ApiClient(baseUrl, cache)
        val flights = FlightStore(filesDir)
        // mkdirs returns false when the folder already exists, and that result is ignored.
        val exportsDir = File(filesDir, "exports").apply { mkdirs() }

        // Let the build flavor set itself up.
        BridgeFlavor.bootstrap(applicationContext)

        // BridgeApp reads googleToken.value inside this content, so the content recomposes
        // whenever the token is set or cleared.
        setContent {
            BridgeTheme {
                Surface(Modifier.fillMaxSize()) {
                    BridgeApp(
                        api = api,
                        cache = cache,
                        store = flights,
                        exportsDir = exportsDir,
                        googleToken = googleToken.value,
                        onClearToken = { googleToken.value = null },
                        onOpenGoogleAuth = {
                            startActivity(android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse("$baseUrl/api/auth/google?flow=android")
                            ))
                        },
                        onShareFile = { f, mime ->
                            // Hand the file to another app via a content:// URI.
                            val uri = FileProvider.getUriForFile(
                                this@MainActivity,
                                "net.torlabex.bridge.fileprovider",
                                f,
                            )
                            val share = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                // The caller supplies the MIME type, and the chooser uses it to
                                // offer apps that accept the file.
                                type = mime
                                // getUriForFile throws IllegalArgumentException if the file is
                                // outside the paths the provider exposes.
                                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                                // The file lives in private app storage, so without this grant the
                                // receiving app could not read the content URI.
                                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            startActivity(android.content.Intent.createChooser(share, "Send mission file"))
                        },
                        // Start and stop the flight foreground service.
                        onStartFlightService = {
                            startForegroundService(
                                android.content.Intent(
                                    this@MainActivity,
                                    FlightForegroundService::class.java,
                                )
                            )
                        },
                        onStopFlightService = {
                            stopService(
                                android.content.Intent(
                                    this@MainActivity,
                                    FlightForegroundService::class.java,
                                )
                            )
                        },
                    )
                }
            }
        }
    }
}

/** Name of the service URL setting (launch-intent extra or system property). */
const val SERVICE_URL = "bridge.serviceUrl"
