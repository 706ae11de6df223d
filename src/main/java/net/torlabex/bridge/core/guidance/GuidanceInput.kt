package net.torlabex.bridge.core.guidance

/** One sensor snapshot. */
data class GuidanceInput(
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double,
    val batteryPercent: Double,
    val flying: Boolean,
)
