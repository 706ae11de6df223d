package dji.common.flightcontroller.imu;

/** Stand-in for DJI MSDK 4.16.4 IMUState: the stand-in's IMU is never being calibrated. */
public class IMUState {
    public interface Callback {
        void onUpdate(IMUState state);
    }

    public CalibrationState getCalibrationState() {
        return CalibrationState.NONE;
    }
}
