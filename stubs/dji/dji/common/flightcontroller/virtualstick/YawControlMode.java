package dji.common.flightcontroller.virtualstick;

/** Stand-in for DJI MSDK 4.16.4 YawControlMode. */
public enum YawControlMode {
    ANGLE, ANGULAR_VELOCITY
}
