package dji.sdk.battery;

import dji.common.battery.BatteryState;
import dji.sdk.base.BaseComponent;

/** Stand-in for DJI MSDK 4.16.4 Battery. Hollow; the stand-in aircraft's battery reports its state. */
public abstract class Battery extends BaseComponent {
    public void setStateCallback(BatteryState.Callback callback) { }
}
