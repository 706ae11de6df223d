package dji.sdk.media;

import dji.common.camera.SettingsDefinitions;
import dji.common.util.CommonCallbacks;
import java.util.List;

/** Stand-in for DJI MSDK 4.16.4 MediaManager. Hollow; standin.StandInCamera's media manager lists files. */
public class MediaManager implements dji.sdksharedlib.listener.DJIParamAccessListener {
    public MediaManager(int index, boolean isInternalStorage) {
    }

    public List<MediaFile> getSDCardFileListSnapshot() { return null; }
    /**
     * The refresh never calls back here, unlike the SDK.
     */
    public void refreshFileListOfStorageLocation(SettingsDefinitions.StorageLocation location,
            CommonCallbacks.CompletionCallback callback) { }
}
