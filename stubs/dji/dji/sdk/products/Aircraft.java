package dji.sdk.products;

import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.remotecontroller.RemoteController;
import dji.sdk.sdkmanager.DJISDKManager;

/**
 * Stand-in for DJI MSDK 4.16.4 Aircraft. Hollow, like the provided jar: standin.StandInAircraft is
 * the aircraft that flies.
 */
public class Aircraft extends BaseProduct {
    public Aircraft(DJISDKManager.SDKManagerCallback callback) {
        super(callback);
    }

    public FlightController getFlightController() { return null; }
    public RemoteController getRemoteController() { return null; }
}
