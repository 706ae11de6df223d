package net.torlabex.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load the pilot's missions and cache them for offline use. Returns the live
 * list when the server gives a non-empty one, otherwise the last-cached set.
 */
suspend fun fetchMissions(cache: FieldCache, api: ApiClient): List<ApiClient.MissionSummary> =
  withContext(Dispatchers.IO) {
    // Any exception from missions() counts as an empty list, so an offline call falls back to the
    // cache.
    val fresh = runCatching { api.missions() }.getOrDefault(emptyList())
    // An empty live list never overwrites the cache.
    if (fresh.isNotEmpty()) {
      cache.saveMissions(fresh)
      fresh
    } else cache.loadMissions()
  }
