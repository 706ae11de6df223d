/*
 * Carries one flight-controller report as plain fields, each read by a getter and written by a
 * setter, while Callback takes a whole report in onUpdate; two getters return fixed values rather
 * than fields.
 */
package dji.common.flightcontroller;

import dji.common.model.LocationCoordinate2D;

/** Stand-in for DJI MSDK 4.16.4 FlightControllerState: one state report of the flight controller. */
public class FlightControllerState {
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    private LocationCoordinate2D homeLocation;
    private boolean goingHome;
    private GoHomeExecutionState goHomeExecutionState;
    private boolean homeLocationSet;
    private int satelliteCount;
    private LocationCoordinate3D aircraftLocation;
    private Attitude attitude;
    private boolean flying;
    private boolean motorsOn;
    private GPSSignalLevel gpsSignalLevel;
    private String flightModeString;
    private boolean landingConfirmationNeeded;

    public interface Callback {
        void onUpdate(FlightControllerState state);
    }

    public float getVelocityX() { return velocityX; }
    public void setVelocityX(float v) { velocityX = v; }
    public float getVelocityY() { return velocityY; }
    public void setVelocityY(float v) { velocityY = v; }
    public float getVelocityZ() { return velocityZ; }
    public void setVelocityZ(float v) { velocityZ = v; }
    public LocationCoordinate2D getHomeLocation() { return homeLocation; }
    public void setHomeLocation(LocationCoordinate2D v) { homeLocation = v; }
    /** The stand-in takes off from ground level 0 m. */
    public float getTakeoffLocationAltitude() { return 0f; }
    public boolean isGoingHome() { return goingHome; }
    public void setGoingHome(boolean v) { goingHome = v; }
    public GoHomeExecutionState getGoHomeExecutionState() { return goHomeExecutionState; }
    public void setGoHomeExecutionState(GoHomeExecutionState v) { goHomeExecutionState = v; }
    public boolean isHomeLocationSet() { return homeLocationSet; }
    public void setHomeLocationSet(boolean v) { homeLocationSet = v; }
    public int getSatelliteCount() { return satelliteCount; }
    public void setSatelliteCount(int v) { satelliteCount = v; }
    public LocationCoordinate3D getAircraftLocation() { return aircraftLocation; }
    public void setAircraftLocation(LocationCoordinate3D v) { aircraftLocation = v; }
    public Attitude getAttitude() { return attitude; }
    public void setAttitude(Attitude v) { attitude = v; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean v) { flying = v; }
    public boolean areMotorsOn() { return motorsOn; }
    public void setMotorsOn(boolean v) { motorsOn = v; }
    /** The stand-in's IMU never preheats. */
    public boolean isIMUPreheating() { return false; }
    public GPSSignalLevel getGPSSignalLevel() { return gpsSignalLevel; }
    public void setGPSSignalLevel(GPSSignalLevel v) { gpsSignalLevel = v; }
    public String getFlightModeString() { return flightModeString; }
    public void setFlightModeString(String v) { flightModeString = v; }
    public boolean isLandingConfirmationNeeded() { return landingConfirmationNeeded; }
    public void setIslandingConfirmationNeeded(boolean v) { landingConfirmationNeeded = v; }
}
