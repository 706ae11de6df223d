/*
 * Clears every waypoint from the shared snapshot list, so any Compose readers of that list
 * recompose.
 */
package net.torlabex.bridge

import androidx.compose.runtime.snapshots.SnapshotStateList


class ClearWaypoints(private val waypoints: SnapshotStateList<Pair<Double, Double>>) : () -> Unit {
                override fun invoke() { waypoints.clear() }
            }
