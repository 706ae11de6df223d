/*
 * Undo step that drops the most recently added waypoint from the shared snapshot list.
 */
package net.torlabex.bridge

import androidx.compose.runtime.snapshots.SnapshotStateList


class RemoveLastWaypoint(private val waypoints: SnapshotStateList<Pair<Double, Double>>) : () -> Unit {
                override fun invoke() {
                    // The guard turns a press on an empty list into a no-op instead of an index
                    // error.
                    if (waypoints.isNotEmpty()) waypoints.removeAt(waypoints.lastIndex)
                }
            }
