package dji.common.gimbal;

/** Stand-in for DJI MSDK 4.16.4 GimbalMode. */
public enum GimbalMode {
    FPV, YAW_FOLLOW
}
