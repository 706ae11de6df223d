package dji.common.flightcontroller.simulator;

import dji.common.model.LocationCoordinate2D;

/** Stand-in for DJI MSDK 4.16.4 InitializationData: where a simulation starts (the stand-in runs at 10 Hz). */
public final class InitializationData {
    private final LocationCoordinate2D location;
    private final int satelliteCount;

    /**
     * The update frequency is dropped; the SDK class keeps it and returns it.
     */
    private InitializationData(LocationCoordinate2D location, int updateFrequency, int satelliteCount) {
        this.location = location;
        this.satelliteCount = satelliteCount;
    }

    public static InitializationData createInstance(LocationCoordinate2D location, int updateFrequency, int satelliteCount) {
        return new InitializationData(location, updateFrequency, satelliteCount);
    }

    public LocationCoordinate2D getLocation() { return location; }
    public int getSatelliteCount() { return satelliteCount; }
}
