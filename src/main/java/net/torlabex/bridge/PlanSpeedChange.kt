/*
 * Change handler that writes each new speed value straight into shared Compose state.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

class PlanSpeedChange(private val speed: MutableState<Float>) : (Float) -> Unit {
                    override fun invoke(value: Float) { speed.value = value }
                }
