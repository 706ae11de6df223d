package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 VisionDetectionState: what one vision sensor sees. */
public final class VisionDetectionState {
    private final VisionSensorPosition position;
    private final ObstacleDetectionSector[] detectionSectors;

    public interface Callback {
        void onUpdate(VisionDetectionState state);
    }

    private VisionDetectionState(VisionSensorPosition position, ObstacleDetectionSector[] detectionSectors) {
        this.position = position;
        this.detectionSectors = detectionSectors;
    }

    /** Only the position and the sectors are kept; the stand-in reads nothing else. */
    public static VisionDetectionState createInstance(boolean sensorBeingUsed, double obstacleDistanceInMeters,
            VisionSystemWarning systemWarning, ObstacleDetectionSector[] detectionSectors,
            VisionSensorPosition position, boolean disabled, int avoidAlertLevel) {
        return new VisionDetectionState(position, detectionSectors);
    }

    public VisionSensorPosition getPosition() { return position; }
    public ObstacleDetectionSector[] getDetectionSectors() { return detectionSectors; }
}
