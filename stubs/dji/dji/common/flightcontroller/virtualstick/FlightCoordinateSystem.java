package dji.common.flightcontroller.virtualstick;

/** Stand-in for DJI MSDK 4.16.4 FlightCoordinateSystem. */
public enum FlightCoordinateSystem {
    GROUND, BODY
}
