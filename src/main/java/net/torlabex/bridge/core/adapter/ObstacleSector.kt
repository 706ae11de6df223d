package net.torlabex.bridge.core.adapter

/**
 * Per-sector obstacle avoidance reading.
 *
 * @property position sector position relative to the drone.
 * @property distanceM distance to the obstacle in metres.
 * @property warnLevel warning level reported for the sector.
 */
data class ObstacleSector(val position: String, val distanceM: Float, val warnLevel: Int)
