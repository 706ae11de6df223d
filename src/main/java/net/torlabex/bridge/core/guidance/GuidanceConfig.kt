package net.torlabex.bridge.core.guidance

/** Guidance limits and tuning. */
data class GuidanceConfig(
    val maxHorizontalSpeedMS: Double = 5.0,
    val maxVerticalSpeedMS: Double = 2.5,
    /** Proportional approach gain, per second. */
    val approachGainPerS: Double = 0.7,
    val arrivalRadiusM: Double = 2.5,
    val altitudeToleranceM: Double = 1.5,
    /** Max cross-track distance from the segment, in metres. */
    val corridorM: Double = 30.0,
    /** Battery percentage below which return-to-home is requested. */
    val lowBatteryRthPercent: Double = 20.0,
)
