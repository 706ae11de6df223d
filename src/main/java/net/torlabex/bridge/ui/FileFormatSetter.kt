/*
 * Forwards the file format string unchanged to FlightEngine.setFileFormat.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object FileFormatSetter : (String)->Unit { override fun invoke(value:String){ FlightEngine.setFileFormat(value) } }
