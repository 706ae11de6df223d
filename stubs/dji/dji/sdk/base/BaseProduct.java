package dji.sdk.base;

import dji.common.product.Model;
import dji.sdk.airlink.AirLink;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.sdkmanager.DJISDKManager;

/**
 * Stand-in for DJI MSDK 4.16.4 BaseProduct. Hollow, like the provided jar: the stand-in aircraft
 * (standin.StandInAircraft) gives these members their work.
 */
public abstract class BaseProduct {
    /** Named in SDKManagerCallback.onComponentChange only; the stand-in reports no component change. */
    public enum ComponentKey { }

    public BaseProduct(DJISDKManager.SDKManagerCallback callback) {
    }

    public void setDiagnosticsInformationCallback(DJIDiagnostics.DiagnosticsInformationCallback callback) {
    }

    public Model getModel() { return null; }
    public Camera getCamera() { return null; }
    public Battery getBattery() { return null; }
    public Gimbal getGimbal() { return null; }
    public AirLink getAirLink() { return null; }

    public void destroy() {
    }
}
