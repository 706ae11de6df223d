package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightStore

/**
 * Begin the on-device flight recording for [name] as [runId], started at [startedAt].
 */
suspend fun beginRecording(
  flightStore: FlightStore,
  runId: String,
  name: String,
  startedAt: String
): FlightStore.Recording =
  flightStore.begin(runId, name, startedAt)
