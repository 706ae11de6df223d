package dji.sdk.flightcontroller;

import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.util.CommonCallbacks;

/** Stand-in for DJI MSDK 4.16.4 Simulator. Hollow; the stand-in aircraft's simulator does the work. */
public class Simulator {
    /** Protected here (private in the SDK) so that the stand-in aircraft can provide its simulator. */
    protected Simulator() {
    }

    public void start(InitializationData data, CommonCallbacks.CompletionCallback callback) { }
    public void stop(CommonCallbacks.CompletionCallback callback) { }
}
