/*
 * A fixed warning level and distance, set only by the constructor.
 */
package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 ObstacleDetectionSector: one sector of a vision sensor. */
public class ObstacleDetectionSector {
    private final ObstacleDetectionSectorWarning warningLevel;
    private final float obstacleDistanceInMeters;

    public ObstacleDetectionSector(ObstacleDetectionSectorWarning warningLevel, float obstacleDistanceInMeters) {
        this.warningLevel = warningLevel;
        this.obstacleDistanceInMeters = obstacleDistanceInMeters;
    }

    public ObstacleDetectionSectorWarning getWarningLevel() { return warningLevel; }
    public float getObstacleDistanceInMeters() { return obstacleDistanceInMeters; }
}
