package dji.common.gimbal;

/** Stand-in for DJI MSDK 4.16.4 RotationMode. */
public enum RotationMode {
    RELATIVE_ANGLE, ABSOLUTE_ANGLE
}
