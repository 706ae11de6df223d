package dji.sdk.remotecontroller;

import dji.common.remotecontroller.BatteryState;
import dji.common.remotecontroller.HardwareState;
import dji.sdk.base.BaseComponent;

/** Stand-in for DJI MSDK 4.16.4 RemoteController. Hollow; the stand-in aircraft's controller reports. */
public abstract class RemoteController extends BaseComponent {
    public void setHardwareStateCallback(HardwareState.HardwareStateCallback callback) { }
    public void setChargeRemainingCallback(BatteryState.Callback callback) { }
}
