package dji.sdk.flightcontroller;

import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;

/**
 * Stand-in for DJI MSDK 4.16.4 FlightController. Concrete members are hollow, like the provided
 * jar; the stand-in aircraft's flight controller (standin.StandInAircraft) does the work. The
 * compass is a healthy one that is not being calibrated.
 */
public abstract class FlightController extends BaseComponent {
    private final Compass compass = new Compass(0);

    /**
     * Both return null in this stub, while the SDK returns the aircraft's flight assistant and
     * simulator.
     */
    public FlightAssistant getFlightAssistant() { return null; }
    public Simulator getSimulator() { return null; }
    public Compass getCompass() { return compass; }

    public abstract void startTakeoff(CommonCallbacks.CompletionCallback callback);
    public abstract void startLanding(CommonCallbacks.CompletionCallback callback);
    public abstract void startGoHome(CommonCallbacks.CompletionCallback callback);
    public abstract void setGoHomeHeightInMeters(int meters, CommonCallbacks.CompletionCallback callback);
    public abstract void getGoHomeHeightInMeters(CommonCallbacks.CompletionCallbackWith<Integer> callback);
    /**
     * These mode setters ignore their argument; the SDK applies them to virtual-stick control.
     */
    public void setVerticalControlMode(VerticalControlMode mode) { }
    public void setRollPitchControlMode(RollPitchControlMode mode) { }
    public void setYawControlMode(YawControlMode mode) { }
    public void setRollPitchCoordinateSystem(FlightCoordinateSystem system) { }
    public void setVirtualStickAdvancedModeEnabled(boolean enabled) { }
    public abstract void sendVirtualStickFlightControlData(FlightControlData data, CommonCallbacks.CompletionCallback callback);
    public abstract void setVirtualStickModeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback);
    public abstract void setHomeLocationUsingAircraftCurrentLocation(CommonCallbacks.CompletionCallback callback);
    public void setStateCallback(FlightControllerState.Callback callback) { }
    public abstract void setIMUStateCallback(IMUState.Callback callback);
    public abstract void confirmLanding(CommonCallbacks.CompletionCallback callback);
    /**
     * These limit calls do nothing and never call back, unlike the SDK, which answers each one.
     */
    public void setMaxFlightHeight(int meters, CommonCallbacks.CompletionCallback callback) { }
    public void getMaxFlightHeight(CommonCallbacks.CompletionCallbackWith<Integer> callback) { }
    public void setMaxFlightRadius(int meters, CommonCallbacks.CompletionCallback callback) { }
    public void getMaxFlightRadius(CommonCallbacks.CompletionCallbackWith<Integer> callback) { }
    public void setMaxFlightRadiusLimitationEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) { }
}
