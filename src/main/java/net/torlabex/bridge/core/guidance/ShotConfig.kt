package net.torlabex.bridge.core.guidance

/** Tunable parameters for one [ShotGuidance] run. */
data class ShotConfig(
    val orbitRadiusM: Double = 15.0,
    val orbitSpeedMS: Double = 3.0,

    val dronieSubjectM: Double = 8.0,     // starting distance from the subject
    val dronieDistanceM: Double = 40.0,   // how far back the drone retreats
    val dronieClimbM: Double = 25.0,      // vertical gain during the retreat
    val dronieSpeedMS: Double = 4.0,      // horizontal retreat speed

    val rocketClimbM: Double = 25.0,      // straight-up distance

    val helixStartRadiusM: Double = 8.0,
    val helixEndRadiusM: Double = 20.0,
    val helixClimbM: Double = 15.0,
    val helixRevolutions: Double = 1.5,

    val leadDeg: Double = 20.0,           // how far ahead of the radial the orbit targets
    val approachGainPerS: Double = 0.9,   // proportional gain back to the nominal track
    val maxVerticalSpeedMS: Double = 2.5,
    val altitudeToleranceM: Double = 1.5, // "at altitude" band for the rocket
    val envelopeMarginM: Double = 25.0,   // allowed drift from the planned footprint
    val lowBatteryRthPercent: Double = 20.0,
)
