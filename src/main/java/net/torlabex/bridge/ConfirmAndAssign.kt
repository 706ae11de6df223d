package net.torlabex.bridge

import androidx.compose.runtime.MutableState

/**
 * Assigns the known pilot to the run, if there is one, then confirms the preflight
 * checklist with the checked item ids.
 */
internal suspend fun confirmAndAssign(api: ApiClient, runId: String, checkedIds: List<String>, pilotUserIdState: MutableState<String?>): Boolean {
  val me = pilotUserIdState.value
  // Assigning comes first, so if assignSelf throws, the checklist is never confirmed.
  if (me != null) api.assignSelf(runId, me)
  return api.confirmPreflight(runId, checkedIds)
}
