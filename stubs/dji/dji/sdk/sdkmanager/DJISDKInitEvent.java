package dji.sdk.sdkmanager;

/** Stand-in for DJI MSDK 4.16.4 DJISDKInitEvent (the stand-in SDK sends none). */
public class DJISDKInitEvent {
    private DJISDKInitEvent() {
    }
}
