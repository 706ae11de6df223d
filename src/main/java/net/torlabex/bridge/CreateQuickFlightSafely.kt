package net.torlabex.bridge

/**
 * Create a quick flight server-side, never throwing. Returns whether it was
 * created; any failure gives false.
 */
suspend fun createQuickFlightSafely(
  api: ApiClient,
  runId: String,
  name: String,
  startedAt: String
): Boolean = runCatching { api.createQuickFlight(runId, name, startedAt) }.getOrDefault(false)
