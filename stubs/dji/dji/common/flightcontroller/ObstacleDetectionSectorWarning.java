package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 ObstacleDetectionSectorWarning: LEVEL_1 (far) to LEVEL_6 (closest). */
public enum ObstacleDetectionSectorWarning {
    LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6
}
