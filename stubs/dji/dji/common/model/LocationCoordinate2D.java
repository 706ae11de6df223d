package dji.common.model;

/** Stand-in for DJI MSDK 4.16.4 LocationCoordinate2D: latitude and longitude in degrees. */
public class LocationCoordinate2D implements java.io.Serializable {
    private final double latitude;
    private final double longitude;

    public LocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
