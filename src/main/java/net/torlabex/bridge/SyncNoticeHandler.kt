/*
 * Turns a count of synced offline flights into notice text and writes it to the shared notice
 * state.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

class SyncNoticeHandler(
  private val notice: MutableState<String?>
) : (Int) -> Unit {
  override fun invoke(count: Int) {
    // Only a count of exactly 1 is worded as singular, so 0 reads "Synced 0 offline flights".
    notice.value = if (count == 1) {
      "Synced 1 offline flight to the logbook."
    } else {
      "Synced $count offline flights to the logbook."
    }
  }
}
