/*
 * A fixed position and altitude, set only by the constructor.
 */
package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 LocationCoordinate3D: position, altitude in metres above takeoff. */
public class LocationCoordinate3D {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    public LocationCoordinate3D(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getAltitude() { return altitude; }
}
