package dji.common.flightcontroller.virtualstick;

/** Stand-in for DJI MSDK 4.16.4 FlightControlData: one virtual-stick command. */
public class FlightControlData {
    /**
     * Final here, unlike the SDK, whose setters change these values.
     */
    private final float pitch;
    private final float roll;
    private final float yaw;
    private final float verticalThrottle;

    public FlightControlData(float pitch, float roll, float yaw, float verticalThrottle) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
        this.verticalThrottle = verticalThrottle;
    }

    public float getPitch() { return pitch; }
    public float getRoll() { return roll; }
    public float getYaw() { return yaw; }
    public float getVerticalThrottle() { return verticalThrottle; }
}
