package standin;

import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.SettingsDefinitions.CameraMode;
import dji.common.camera.StorageState;
import dji.common.camera.SystemState;
import dji.common.camera.WhiteBalance;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.media.MediaFile;
import dji.sdk.media.MediaManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the camera of a DJI aircraft (DJI MSDK 4.16.4 Camera and its MediaManager), part of
 * StandInAircraft. It keeps its settings, shoots photos in SHOOT_PHOTO mode and records videos in
 * RECORD_VIDEO mode onto a 64 GB SD card, lists the card's files in MEDIA_DOWNLOAD mode (after a
 * refresh, as on the aircraft), and reports storage and system state every second. Tests read its
 * settings and files from the public fields.
 */
@SuppressWarnings("unchecked")
public class StandInCamera extends Camera {
    private static final long MB = 1 << 20;
    private static final int CARD_MB = 65_536, PHOTO_MB = 8, VIDEO_MB_PER_S = 19;

    public volatile CameraMode mode = CameraMode.SHOOT_PHOTO;
    public volatile SettingsDefinitions.ISO iso = SettingsDefinitions.ISO.AUTO;
    public volatile SettingsDefinitions.ShutterSpeed shutter = SettingsDefinitions.ShutterSpeed.AUTO;
    public volatile SettingsDefinitions.ExposureMode exposureMode = SettingsDefinitions.ExposureMode.PROGRAM;
    public volatile SettingsDefinitions.ExposureCompensation ev = SettingsDefinitions.ExposureCompensation.N_0_0;
    public volatile SettingsDefinitions.WhiteBalancePreset whiteBalance = SettingsDefinitions.WhiteBalancePreset.AUTO;
    public volatile SettingsDefinitions.PhotoFileFormat fileFormat = SettingsDefinitions.PhotoFileFormat.JPEG;
    public volatile ResolutionAndFrameRate resolutionAndFrameRate = new ResolutionAndFrameRate(
            SettingsDefinitions.VideoResolution.RESOLUTION_3840x2160, SettingsDefinitions.VideoFrameRate.FRAME_RATE_30_FPS);
    public volatile SettingsDefinitions.CameraColor color = SettingsDefinitions.CameraColor.NONE;
    /** The files on the SD card, oldest first. */
    public final List<MediaFile> files = new CopyOnWriteArrayList<>();

    private volatile long recordingSinceMs;
    private volatile List<MediaFile> listed = List.of();
    private volatile StorageState.Callback storageCallback;
    private volatile SystemState.Callback systemCallback;
    private final MediaManager mediaManager = new MediaManager(0, false) {
        public List<MediaFile> getSDCardFileListSnapshot() { return listed; }

        public void refreshFileListOfStorageLocation(SettingsDefinitions.StorageLocation location,
                CommonCallbacks.CompletionCallback callback) {
            boolean ready = mode == CameraMode.MEDIA_DOWNLOAD;
            if (ready) listed = List.copyOf(files);
            StandInAircraft.done(callback, ready ? null : "The camera is not in MEDIA_DOWNLOAD mode.");
        }
    };

    private static final class StoredFile extends MediaFile {
        StoredFile(String name, long size) {
            fileName = name;
            fileSize = size;
        }
    }

    public MediaManager getMediaManager() { return mediaManager; }
    /**
     * Both are fixed at true in this stub, whereas DJI's Camera answers according to the connected
     * camera.
     */
    public boolean isMediaDownloadModeSupported() { return true; }
    public boolean isFlatCameraModeSupported() { return true; }
    public void setStorageStateCallBack(StorageState.Callback callback) { storageCallback = callback; }
    public void setSystemStateCallback(SystemState.Callback callback) { systemCallback = callback; }

    public void setMode(CameraMode mode, CommonCallbacks.CompletionCallback callback) {
        String error = recordingSinceMs != 0 ? "Stop recording first." : null;
        if (error == null) this.mode = mode;
        StandInAircraft.done(callback, error);
    }

    public void setFlatMode(SettingsDefinitions.FlatCameraMode mode, CommonCallbacks.CompletionCallback callback) {
        boolean video = mode == SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL;
        setMode(video ? CameraMode.RECORD_VIDEO : CameraMode.SHOOT_PHOTO, callback);
    }

    public synchronized void startShootPhoto(CommonCallbacks.CompletionCallback callback) {
        String error = mode != CameraMode.SHOOT_PHOTO ? "The camera is not in SHOOT_PHOTO mode."
                : freeMb() < PHOTO_MB ? "The SD card is full." : null;
        if (error == null) store(fileFormat == SettingsDefinitions.PhotoFileFormat.RAW ? "DNG" : "JPG", PHOTO_MB * MB);
        StandInAircraft.done(callback, error);
    }

    public synchronized void startRecordVideo(CommonCallbacks.CompletionCallback callback) {
        String error = mode != CameraMode.RECORD_VIDEO ? "The camera is not in RECORD_VIDEO mode."
                : recordingSinceMs != 0 ? "The camera is already recording."
                : freeMb() < VIDEO_MB_PER_S ? "The SD card is full." : null;
        if (error == null) recordingSinceMs = System.currentTimeMillis();
        StandInAircraft.done(callback, error);
    }

    public synchronized void stopRecordVideo(CommonCallbacks.CompletionCallback callback) {
        String error = recordingSinceMs == 0 ? "The camera is not recording." : null;
        if (error == null) {
            // The file size comes from wall-clock time at a fixed 19 MB per second, with at least
            // one second, and not from the chosen resolution and frame rate, as on a real camera.
            store("MP4", Math.max(1, recordingSeconds()) * VIDEO_MB_PER_S * MB);
            recordingSinceMs = 0;
        }
        StandInAircraft.done(callback, error);
    }

    public void setISO(SettingsDefinitions.ISO value, CommonCallbacks.CompletionCallback callback) {
        if (known(value)) iso = value;
        answer(value, callback);
    }

    public void setShutterSpeed(SettingsDefinitions.ShutterSpeed value, CommonCallbacks.CompletionCallback callback) {
        if (known(value)) shutter = value;
        answer(value, callback);
    }

    public void setExposureMode(SettingsDefinitions.ExposureMode value, CommonCallbacks.CompletionCallback callback) {
        if (known(value)) exposureMode = value;
        answer(value, callback);
    }

    public void setExposureCompensation(SettingsDefinitions.ExposureCompensation value,
            CommonCallbacks.CompletionCallback callback) {
        if (known(value)) ev = value;
        answer(value, callback);
    }

    public void setWhiteBalance(WhiteBalance value, CommonCallbacks.CompletionCallback callback) {
        if (known(value.getWhiteBalancePreset())) whiteBalance = value.getWhiteBalancePreset();
        answer(value.getWhiteBalancePreset(), callback);
    }

    public void setPhotoFileFormat(SettingsDefinitions.PhotoFileFormat value, CommonCallbacks.CompletionCallback callback) {
        if (known(value)) fileFormat = value;
        answer(value, callback);
    }

    public void setVideoResolutionAndFrameRate(ResolutionAndFrameRate value, CommonCallbacks.CompletionCallback callback) {
        boolean known = known(value.getResolution()) && known(value.getFrameRate());
        if (known) resolutionAndFrameRate = value;
        StandInAircraft.done(callback, known ? null
                : "The camera does not support " + value.getResolution() + "/" + value.getFrameRate() + ".");
    }

    public void setColor(SettingsDefinitions.CameraColor value, CommonCallbacks.CompletionCallback callback) {
        if (known(value)) color = value;
        answer(value, callback);
    }

    /** A setting value is taken unless it is UNKNOWN. */
    private static boolean known(Enum<?> value) {
        return value != null && !value.name().equals("UNKNOWN");
    }

    private static void answer(Enum<?> value, CommonCallbacks.CompletionCallback callback) {
        StandInAircraft.done(callback, known(value) ? null : "The camera does not support " + value + ".");
    }

    private void store(String extension, long bytes) {
        files.add(new StoredFile(String.format("DJI_%04d.%s", files.size() + 1, extension), bytes));
    }

    private int recordingSeconds() {
        long since = recordingSinceMs;
        return since == 0 ? 0 : (int) ((System.currentTimeMillis() - since) / 1000);
    }

    private long freeMb() {
        long used = (long) recordingSeconds() * VIDEO_MB_PER_S;
        for (MediaFile f : files) used += f.getFileSize() / MB;
        return Math.max(0, CARD_MB - used);
    }

    /** One storage and one system report, sent by the aircraft every second. */
    void report() {
        long free = freeMb();
        StorageState.Callback storage = storageCallback;
        if (storage != null) {
            storage.onUpdate(new StorageState.Builder().isInserted(true).isFull(free < PHOTO_MB).remainingSpace((int) free)
                    .availableCaptureCount(free / PHOTO_MB).availableRecordingTime((int) (free / VIDEO_MB_PER_S)).build());
        }
        SystemState.Callback system = systemCallback;
        if (system != null) {
            system.onUpdate(new SystemState.Builder().mode(mode).isRecording(recordingSinceMs != 0)
                    .currentVideoRecordingTimeInSeconds(recordingSeconds()).build());
        }
    }
}
