package net.torlabex.bridge.core.adapter

/**
 * Flight capability profile — which flight, camera and tracking features a particular drone offers.
 */
data class FlightCapabilities(
    val canFlyMissions: Boolean = false,
    val canTakeOff: Boolean = false,
    val hasVideoFeed: Boolean = false,
    val hasCamera: Boolean = false,
    val hasGimbal: Boolean = false,
    val hasSimulator: Boolean = false,
    val hasActiveTrack: Boolean = false,
)
