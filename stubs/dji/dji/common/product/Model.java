package dji.common.product;

/** Stand-in for DJI MSDK 4.16.4 Model: the product model (only the stand-in aircraft's). */
public enum Model {
    DJI_AIR_2S("DJI Air 2S");

    private final String displayName;

    Model(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
