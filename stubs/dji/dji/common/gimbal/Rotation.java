package dji.common.gimbal;

/** Stand-in for DJI MSDK 4.16.4 Rotation: a gimbal rotation (pitch only; the stand-in turns at once). */
public class Rotation {
    private final RotationMode mode;
    private final float pitch;

    private Rotation(Builder b) {
        mode = b.mode;
        pitch = b.pitch;
    }

    public RotationMode getMode() { return mode; }
    public float getPitch() { return pitch; }

    public static final class Builder {
        private RotationMode mode = RotationMode.ABSOLUTE_ANGLE;
        private float pitch;
        /**
         * Never reaches the Rotation; in the SDK it sets the turn's duration.
         */
        private double time;

        public Builder mode(RotationMode v) { mode = v; return this; }
        public Builder pitch(float v) { pitch = v; return this; }
        public Builder time(double v) { time = v; return this; }
        public Rotation build() { return new Rotation(this); }
    }
}
