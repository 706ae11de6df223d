package dji.sdk.flightcontroller;

import dji.common.flightcontroller.VisionDetectionState;

/** Stand-in for DJI MSDK 4.16.4 FlightAssistant. Hollow; the stand-in aircraft's one reports vision. */
public class FlightAssistant {
    public void setVisionDetectionStateUpdatedCallback(VisionDetectionState.Callback callback) { }
}
