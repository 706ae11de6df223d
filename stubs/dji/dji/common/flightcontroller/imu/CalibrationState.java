package dji.common.flightcontroller.imu;

/** Stand-in for DJI MSDK 4.16.4 imu.CalibrationState. */
public enum CalibrationState {
    NONE
}
