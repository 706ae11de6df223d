package dji.sdk.airlink;

import dji.common.airlink.SignalQualityCallback;
import dji.sdk.base.BaseComponent;

/** Stand-in for DJI MSDK 4.16.4 AirLink. Hollow; the stand-in aircraft's link reports its quality. */
public class AirLink extends BaseComponent {
    public AirLink(WiFiLink wiFiLink, BaseComponent component) {
    }

    public void setUplinkSignalQualityCallback(SignalQualityCallback callback) { }
    public void setDownlinkSignalQualityCallback(SignalQualityCallback callback) { }
}
