package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightStore

/** Mark the run as created in the flight store. */
suspend fun recordRunCreated(
  flightStore: FlightStore,
  runId: String
) {
  // This function makes no server call. It only updates flightStore.
  flightStore.markRunCreated(runId)
}
