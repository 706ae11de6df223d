package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.PackageVerifier

/** The mission publisher's Ed25519 public key (base64); packages are verified against it. */
internal const val PUBLISHER_PUBLIC_KEY = "i5QmQaMbx0+qZe9JZU8xO0Q3FSE0Bw71wO/lm8SVwKU="

internal fun bridgeAppScreen(screen: MutableState<Screen>): Screen = screen.value
internal fun bridgeAppSetScreen(screen: MutableState<Screen>, value: Screen) { screen.value = value }
internal fun bridgeAppSetNotice(notice: MutableState<String?>, value: String?) { notice.value = value }
internal fun bridgeAppSetError(error: MutableState<String?>, value: String?) { error.value = value }
internal fun bridgeAppSetPilotUserId(pilotUserId: MutableState<String?>, value: String?) { pilotUserId.value = value }
internal fun bridgeAppSetPilot(pilot: MutableState<ApiClient.LoginInfo?>, value: ApiClient.LoginInfo?) { pilot.value = value }

/** Runs [block] as one busy job: error and notice cleared first, a throw becomes the error. */
internal fun launchBusy(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    block: suspend () -> Unit,
): Job = scope.launch {
    busy.value = true
    error.value = null
    notice.value = null
    try {
        block()
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    } finally {
        busy.value = false
    }
}

@JvmName("launchBusyIn")
internal fun CoroutineScope.launchBusy(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    block: suspend () -> Unit,
): Job = launchBusy(this, busy, error, notice, block)

/**
 * Opens a mission's briefing: the package is downloaded (else the cached copy is used), kept for
 * offline use, parsed and verified against the publisher key.
 */
internal suspend fun openMission(
    api: ApiClient,
    cache: FieldCache,
    error: MutableState<String?>,
    screen: MutableState<Screen>,
    m: ApiClient.MissionSummary,
) {
    val online = withContext(Dispatchers.IO) { runCatching { api.downloadPackage(m.id) }.getOrNull() }
    val text = withContext(Dispatchers.IO) {
        online?.also { cache.savePackage(m.id, it) } ?: cache.loadPackage(m.id)
    }
    if (text == null) {
        error.value = "Mission package unavailable — download failed and no offline copy exists."
        return
    }
    val file = MissionPackageFile.parse(text)
    screen.value = Screen.Briefing(m, file, PackageVerifier.verify(file, PUBLISHER_PUBLIC_KEY), offlineCopy = online == null)
}
