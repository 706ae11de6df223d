/*
 * Converts latitude/longitude differences into local metre offsets under a flat-earth
 * approximation, then builds distance, bearing and segment-distance results from those offsets.
 * Each offset is measured from the from point, with the east scale set by the from latitude.
 */
package net.torlabex.bridge.core.guidance

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/** Flat-earth metre/degree helpers. */
internal object Geo {
    const val METERS_PER_DEG_LAT = 111_320.0

    /**
     * Shrinks with cos(latitude): at 60° one degree of longitude is about 55,660 m.
     */
    fun metersPerDegLng(latitudeDeg: Double): Double =
        METERS_PER_DEG_LAT * cos(Math.toRadians(latitudeDeg))

    fun northOffsetM(fromLat: Double, toLat: Double): Double = (toLat - fromLat) * METERS_PER_DEG_LAT

    fun eastOffsetM(fromLat: Double, fromLng: Double, toLng: Double): Double =
        (toLng - fromLng) * metersPerDegLng(fromLat)

    fun horizontalDistanceM(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double =
        hypot(northOffsetM(fromLat, toLat), eastOffsetM(fromLat, fromLng, toLng))

    /** Bearing (degrees, 0 = north, clockwise) of the vector (north, east). */
    fun bearingDeg(northM: Double, eastM: Double): Double = Math.toDegrees(atan2(eastM, northM))

    /** Horizontal metres from p to the nearest point on segment a–b (ENU-based). */
    fun distanceFromSegmentM(pLat: Double, pLng: Double, aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val bn = northOffsetM(aLat, bLat); val be = eastOffsetM(aLat, aLng, bLng)
        val pn = northOffsetM(aLat, pLat); val pe = eastOffsetM(aLat, aLng, pLng)
        val lenSq = bn * bn + be * be
        // t is p's projection onto a–b, clamped to [0,1]; a zero-length segment gives t = 0, so
        // the result is the distance to a.
        val t = if (lenSq <= 0.0) 0.0 else ((pn * bn + pe * be) / lenSq).coerceIn(0.0, 1.0)
        return hypot(pn - t * bn, pe - t * be)
    }
}
