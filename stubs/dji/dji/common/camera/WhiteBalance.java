package dji.common.camera;

/** Stand-in for DJI MSDK 4.16.4 WhiteBalance: a white-balance preset. */
public class WhiteBalance {
    private final SettingsDefinitions.WhiteBalancePreset preset;

    public WhiteBalance(SettingsDefinitions.WhiteBalancePreset preset) {
        this.preset = preset;
    }

    public SettingsDefinitions.WhiteBalancePreset getWhiteBalancePreset() { return preset; }
}
