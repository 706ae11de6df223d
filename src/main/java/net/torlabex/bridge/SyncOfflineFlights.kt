package net.torlabex.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.torlabex.bridge.flight.FlightStore
import net.torlabex.bridge.flight.FlightSync

/**
 * Upload the offline flights that haven't reached the server yet. Returns the
 * number synced; sync failures are swallowed and count as 0.
 */
suspend fun syncOfflineFlights(
  api: ApiClient,
  flightStore: FlightStore
): Int = withContext(Dispatchers.IO) {
  // A thrown sync error returns 0, the same as having nothing to sync.
  runCatching { FlightSync.sync(api, flightStore) }.getOrDefault(0)
}
