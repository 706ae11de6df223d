package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 CompassCalibrationState. */
public enum CompassCalibrationState {
    NOT_CALIBRATING
}
