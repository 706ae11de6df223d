/*
 * Logs the pilot out: the server logout runs on the IO dispatcher inside launchBusy, then the
 * pilot's id and login info are cleared and the screen goes back to Login.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BridgeAppLogout(
    private val api: ApiClient,
    private val pilotUserId: MutableState<String?>,
    private val pilot: MutableState<ApiClient.LoginInfo?>,
    private val screen: MutableState<Screen>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        launchBusy(scope, busy, error, notice) {
            withContext(Dispatchers.IO) { api.logout() }
            // Reached only if logout returns without throwing; otherwise pilot state and screen
            // stay as they were.
            pilotUserId.value = null
            pilot.value = null
            screen.value = Screen.Login
        }
    }
}
