package dji.sdk.flightcontroller;

import dji.common.flightcontroller.CompassCalibrationState;

/** Stand-in for DJI MSDK 4.16.4 Compass: the stand-in's compass has no error and is not calibrating. */
public class Compass {
    Compass(int index) {
    }

    public boolean hasError() { return false; }
    public CompassCalibrationState getCalibrationState() { return CompassCalibrationState.NOT_CALIBRATING; }
}
