/*
 * An immutable battery report whose values are set only through its Builder; any value not set on
 * the Builder stays 0.
 */
package dji.common.battery;

/** Stand-in for DJI MSDK 4.16.4 battery.BatteryState: one report of the flight battery. */
public class BatteryState {
    private final int fullChargeCapacity;
    private final int voltage;
    private final int current;
    private final int chargeRemainingInPercent;
    private final float temperature;

    public interface Callback {
        void onUpdate(BatteryState state);
    }

    private BatteryState(Builder b) {
        fullChargeCapacity = b.fullChargeCapacity;
        voltage = b.voltage;
        current = b.current;
        chargeRemainingInPercent = b.chargeRemainingInPercent;
        temperature = b.temperature;
    }

    public int getFullChargeCapacity() { return fullChargeCapacity; }
    public int getVoltage() { return voltage; }
    public int getCurrent() { return current; }
    public int getChargeRemainingInPercent() { return chargeRemainingInPercent; }
    public float getTemperature() { return temperature; }

    public static final class Builder {
        private int fullChargeCapacity;
        private int voltage;
        private int current;
        private int chargeRemainingInPercent;
        private float temperature;

        public Builder fullChargeCapacity(int v) { fullChargeCapacity = v; return this; }
        public Builder voltage(int v) { voltage = v; return this; }
        public Builder current(int v) { current = v; return this; }
        public Builder chargeRemainingInPercent(int v) { chargeRemainingInPercent = v; return this; }
        public Builder temperature(float v) { temperature = v; return this; }
        public BatteryState build() { return new BatteryState(this); }
    }
}
