package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 VisionSensorPosition. */
public enum VisionSensorPosition {
    NOSE, TAIL
}
