package dji.common.flightcontroller.virtualstick;

/** Stand-in for DJI MSDK 4.16.4 RollPitchControlMode. */
public enum RollPitchControlMode {
    ANGLE, VELOCITY
}
