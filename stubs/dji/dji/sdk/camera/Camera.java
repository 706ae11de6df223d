package dji.sdk.camera;

import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.StorageState;
import dji.common.camera.SystemState;
import dji.common.camera.WhiteBalance;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;
import dji.sdk.media.MediaManager;

/** Stand-in for DJI MSDK 4.16.4 Camera. Hollow, like the provided jar; standin.StandInCamera does the work. */
public abstract class Camera extends BaseComponent {
    /**
     * Null here; the SDK camera returns its media manager.
     */
    public MediaManager getMediaManager() { return null; }
    public boolean isMediaDownloadModeSupported() { return false; }
    public void setStorageStateCallBack(StorageState.Callback callback) { }
    public void setSystemStateCallback(SystemState.Callback callback) { }
    /**
     * Each setter and shooting call here does nothing and never invokes its callback, while the
     * SDK calls back with null on success or an error.
     */
    public void setMode(SettingsDefinitions.CameraMode mode, CommonCallbacks.CompletionCallback callback) { }
    public void setFlatMode(SettingsDefinitions.FlatCameraMode mode, CommonCallbacks.CompletionCallback callback) { }
    public void startShootPhoto(CommonCallbacks.CompletionCallback callback) { }
    public void startRecordVideo(CommonCallbacks.CompletionCallback callback) { }
    public void stopRecordVideo(CommonCallbacks.CompletionCallback callback) { }
    public void setVideoResolutionAndFrameRate(ResolutionAndFrameRate value, CommonCallbacks.CompletionCallback callback) { }
    public void setPhotoFileFormat(SettingsDefinitions.PhotoFileFormat value, CommonCallbacks.CompletionCallback callback) { }
    public void setExposureMode(SettingsDefinitions.ExposureMode value, CommonCallbacks.CompletionCallback callback) { }
    public void setISO(SettingsDefinitions.ISO value, CommonCallbacks.CompletionCallback callback) { }
    public void setShutterSpeed(SettingsDefinitions.ShutterSpeed value, CommonCallbacks.CompletionCallback callback) { }
    public void setExposureCompensation(SettingsDefinitions.ExposureCompensation value,
            CommonCallbacks.CompletionCallback callback) { }
    public void setWhiteBalance(WhiteBalance value, CommonCallbacks.CompletionCallback callback) { }
    public void setColor(SettingsDefinitions.CameraColor value, CommonCallbacks.CompletionCallback callback) { }
    public boolean isFlatCameraModeSupported() { return false; }
}
