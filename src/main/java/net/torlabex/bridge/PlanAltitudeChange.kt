/*
 * Change handler that writes each new altitude value straight into shared Compose state, without
 * clamping.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

class PlanAltitudeChange(private val altitude: MutableState<Float>) : (Float) -> Unit {
                    override fun invoke(value: Float) { altitude.value = value }
                }
