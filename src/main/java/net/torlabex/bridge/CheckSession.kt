package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Boot: Google token varsa hiçbir şey yapılmaz; yerel oturum yoksa giriş ekranına geçilir.
 * Aksi halde `sessionInfo()` ile sunucu-tarafı oturum doğrulanır:
 * - ağ hatası → offline: önbellekteki verilerle Missions ekranı gösterilir,
 * - info döndüyse oturum geçerli → Missions ekranına geçilir (id + özet saklanır),
 * - null döndüyse → yerel oturum temizlenir ve giriş ekranına dönülür.
 *
 * Ekran bu arada Boot'tan başka bir yere geçmişse sonuç yok sayılır.
 */
internal suspend fun checkSession(
    googleToken: String?,
    api: ApiClient,
    screen: MutableState<Screen>,
    notice: MutableState<String?>,
    pilotUserId: MutableState<String?>,
    pilot: MutableState<ApiClient.LoginInfo?>,
    error: MutableState<String?>,
) {
    if (googleToken != null) return // Token yolunda sessionInfo çağrılmaz.
    if (!api.loggedIn) {
        bridgeAppSetScreen(screen, Screen.Login)
    } else {
        // runCatching keeps failure apart from a null result: any exception means offline, null
        // means the session expired.
        val result = withContext(Dispatchers.IO) { runCatching { api.sessionInfo() } }
        // Checked after the IO call, so a screen the user reached meanwhile is not overridden.
        if (bridgeAppScreen(screen) == Screen.Boot) {
            val info = result.getOrNull()
            if (result.isFailure) {
                bridgeAppSetNotice(notice, "Offline — using cached data.")
                // The pilot id and pilot stay as they were; nothing is re-validated here.
                bridgeAppSetScreen(screen, Screen.Missions)
            } else if (info != null) {
                bridgeAppSetPilotUserId(pilotUserId, info.userId)
                bridgeAppSetPilot(pilot, info)
                bridgeAppSetScreen(screen, Screen.Missions)
            } else {
                // The local session is cleared before switching to Login.
                withContext(Dispatchers.IO) { api.clearLocalSession() }
                bridgeAppSetError(error, "Session expired — sign in again.")
                bridgeAppSetScreen(screen, Screen.Login)
            }
        }
    }
}
