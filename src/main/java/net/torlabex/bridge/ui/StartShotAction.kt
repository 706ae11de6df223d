/*
 * Starts a shot on FlightEngine and passes only the id of its ShotSpec.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal class StartShotAction(private val shot: ShotSpec) : ()->Unit {
    override fun invoke(){ FlightEngine.startShot(shot.id) }
}
