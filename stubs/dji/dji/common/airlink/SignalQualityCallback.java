package dji.common.airlink;

/** Stand-in for DJI MSDK 4.16.4 SignalQualityCallback: link quality in percent. */
public interface SignalQualityCallback {
    void onUpdate(int percent);
}
