/*
 * An immutable SD-card report built through its Builder, whose remainingSpace and
 * availableRecordingTime feed the MB and seconds getters.
 */
package dji.common.camera;

/** Stand-in for DJI MSDK 4.16.4 StorageState: one report of the camera's SD card. */
public class StorageState {
    private final boolean full;
    private final boolean inserted;
    private final int remainingSpaceInMB;
    private final long availableCaptureCount;
    private final int availableRecordingTimeInSeconds;

    public interface Callback {
        void onUpdate(StorageState state);
    }

    private StorageState(Builder b) {
        full = b.full;
        inserted = b.inserted;
        remainingSpaceInMB = b.remainingSpace;
        availableCaptureCount = b.availableCaptureCount;
        availableRecordingTimeInSeconds = b.availableRecordingTime;
    }

    public boolean isFull() { return full; }
    public boolean isInserted() { return inserted; }
    public int getRemainingSpaceInMB() { return remainingSpaceInMB; }
    public long getAvailableCaptureCount() { return availableCaptureCount; }
    public int getAvailableRecordingTimeInSeconds() { return availableRecordingTimeInSeconds; }

    public static final class Builder {
        private boolean full;
        private boolean inserted;
        private int remainingSpace;
        private long availableCaptureCount;
        private int availableRecordingTime;

        public Builder isFull(boolean v) { full = v; return this; }
        public Builder isInserted(boolean v) { inserted = v; return this; }
        public Builder remainingSpace(int v) { remainingSpace = v; return this; }
        public Builder availableCaptureCount(long v) { availableCaptureCount = v; return this; }
        public Builder availableRecordingTime(int v) { availableRecordingTime = v; return this; }
        public StorageState build() { return new StorageState(this); }
    }
}
