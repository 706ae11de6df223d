package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 GPSSignalLevel: LEVEL_n has value n. */
public enum GPSSignalLevel {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5;

    public int value() {
        return ordinal();
    }
}
