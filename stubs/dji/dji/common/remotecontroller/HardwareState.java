/*
 * Holds the flight-mode switch position, copied from a Builder when build is called.
 */
package dji.common.remotecontroller;

/** Stand-in for DJI MSDK 4.16.4 HardwareState: the remote controller's switches (flight mode only). */
public class HardwareState {
    private final FlightModeSwitch flightModeSwitch;

    public interface HardwareStateCallback {
        void onUpdate(HardwareState state);
    }

    public enum FlightModeSwitch {
        POSITION_ONE, POSITION_TWO, POSITION_THREE
    }

    private HardwareState(Builder b) {
        flightModeSwitch = b.flightModeSwitch;
    }

    public FlightModeSwitch getFlightModeSwitch() { return flightModeSwitch; }

    public static final class Builder {
        private FlightModeSwitch flightModeSwitch;

        public Builder flightModeSwitch(FlightModeSwitch v) { flightModeSwitch = v; return this; }
        public HardwareState build() { return new HardwareState(this); }
    }
}
