/*
 * Carries one telemetry sample; its time is a Double, unlike the Long timestamp in AdapterEvent.
 */
package net.torlabex.bridge.core.adapter

data class AdapterTelemetry(
    val monotonicTimeMs: Double,
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double,
    val batteryPercent: Double,
    val linkQualityPercent: Double,
    val satellites: Int,
    val flying: Boolean
)
