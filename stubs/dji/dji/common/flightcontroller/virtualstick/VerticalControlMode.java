package dji.common.flightcontroller.virtualstick;

/** Stand-in for DJI MSDK 4.16.4 VerticalControlMode. */
public enum VerticalControlMode {
    VELOCITY, POSITION
}
