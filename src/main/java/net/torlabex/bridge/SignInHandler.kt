package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Signs the pilot in. On success it stores the pilot and user id and moves to
 * the Missions screen, otherwise it shows an error.
 */
class SignInHandler(
  private val api: ApiClient,
  private val pilotUserId: MutableState<String?>,
  private val pilot: MutableState<ApiClient.LoginInfo?>,
  private val screen: MutableState<Screen>,
  private val error: MutableState<String?>,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val notice: MutableState<String?>
) : (String, String) -> Unit {
  override fun invoke(email: String, password: String) {
    scope.launchBusy(busy, error, notice) {
      // requestLoginInfo yields null on failure, and only a non-null result moves on to Missions. The
      // call runs on the IO dispatcher.
      val info = withContext(Dispatchers.IO) { requestLoginInfo(api, email, password) }
      if (info != null) {
        // Pilot state is written before the screen switch, so Missions is never shown while
        // pilotUserId or pilot is still unset.
        pilotUserId.value = info.userId
        pilot.value = info
        screen.value = Screen.Missions
      } else error.value = "Sign-in failed — check the server and credentials."
    }
  }
}
