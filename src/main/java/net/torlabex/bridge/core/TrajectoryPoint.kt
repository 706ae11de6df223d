/*
 * One trajectory sample holding latitude, longitude, altitude and time as doubles.
 */
package net.torlabex.bridge.core

data class TrajectoryPoint(
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double,
    val timeS: Double,
)
