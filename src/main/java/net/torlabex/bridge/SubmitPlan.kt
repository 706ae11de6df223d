/*
 * Gathers the planned waypoints, altitude and speed, and passes them with a generated name to the
 * submit callback.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.time.Instant


class SubmitPlan(private val onSubmit: (String, Double, Double, List<Pair<Double, Double>>) -> Unit, private val waypoints: SnapshotStateList<Pair<Double, Double>>, private val altitude: MutableState<Float>, private val speed: MutableState<Float>) : () -> Unit {
                /**
                 * The title takes the first 16 characters of the UTC instant, yyyy-MM-ddTHH:mm,
                 * with T replaced by a space; toList copies the waypoints, so later edits don't
                 * alter what was submitted.
                 */
                override fun invoke() = onSubmit("Field mission ${Instant.now().toString().take(16).replace("T", " ")}", altitude.value.toDouble(), speed.value.toDouble(), waypoints.toList())
            }
