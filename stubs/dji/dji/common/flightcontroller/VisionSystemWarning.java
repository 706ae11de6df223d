package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 VisionSystemWarning. */
public enum VisionSystemWarning {
    SAFE, DANGEROUS
}
