package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

// Safety setters, wired straight through to the flight engine.
internal object RthAltitudeSetter : (Int)->Unit { override fun invoke(m:Int){ FlightEngine.setRthAltitude(m) } }
