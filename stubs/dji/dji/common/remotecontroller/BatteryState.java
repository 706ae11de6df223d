package dji.common.remotecontroller;

/** Stand-in for DJI MSDK 4.16.4 remotecontroller.BatteryState: the remote controller's battery. */
public class BatteryState {
    private final int remainingChargeInPercent;

    public interface Callback {
        void onUpdate(BatteryState state);
    }

    /**
     * The mAh charge is dropped, unlike the SDK.
     */
    public BatteryState(int remainingChargeInmAh, int remainingChargeInPercent) {
        this.remainingChargeInPercent = remainingChargeInPercent;
    }

    public int getRemainingChargeInPercent() { return remainingChargeInPercent; }
}
