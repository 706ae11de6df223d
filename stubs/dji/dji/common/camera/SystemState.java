/*
 * An immutable camera report built through its Builder; a mode that is never set stays null.
 */
package dji.common.camera;

/** Stand-in for DJI MSDK 4.16.4 SystemState: one report of the camera's mode and recording. */
public class SystemState {
    private final SettingsDefinitions.CameraMode mode;
    private final boolean recording;
    private final int currentVideoRecordingTimeInSeconds;

    public interface Callback {
        void onUpdate(SystemState state);
    }

    private SystemState(Builder b) {
        mode = b.mode;
        recording = b.recording;
        currentVideoRecordingTimeInSeconds = b.currentVideoRecordingTimeInSeconds;
    }

    public SettingsDefinitions.CameraMode getMode() { return mode; }
    public boolean isRecording() { return recording; }
    public int getCurrentVideoRecordingTimeInSeconds() { return currentVideoRecordingTimeInSeconds; }

    public static final class Builder {
        private SettingsDefinitions.CameraMode mode;
        private boolean recording;
        private int currentVideoRecordingTimeInSeconds;

        public Builder mode(SettingsDefinitions.CameraMode v) { mode = v; return this; }
        public Builder isRecording(boolean v) { recording = v; return this; }
        public Builder currentVideoRecordingTimeInSeconds(int v) { currentVideoRecordingTimeInSeconds = v; return this; }
        public SystemState build() { return new SystemState(this); }
    }
}
