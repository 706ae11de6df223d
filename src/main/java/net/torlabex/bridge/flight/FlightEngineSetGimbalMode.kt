/*
 * Switches the gimbal between FPV and follow mode and posts the outcome.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun setGimbalMode(fpv: Boolean, a: DroneAdapter) =
    a.setGimbalMode(fpv) {
        // A null result means success; any other text is posted as it is.
        FlightEngine.post(
            if (it == null) (if (fpv) "Gimbal: FPV mode." else "Gimbal: follow mode.")
            else "Gimbal: $it"
        )
    }
