package dji.sdk.sdkmanager;

import android.content.Context;
import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;
import dji.sdk.mission.MissionControl;

/**
 * Stand-in for DJI MSDK 4.16.4 DJISDKManager. Registration is DJI's licence check and here it always
 * refuses (EMPTY_APP_KEY: no key exists); no connection to a product is ever made. A test hands a
 * standin.StandInAircraft to the app itself, the way the SDK would after a successful registration.
 */
public class DJISDKManager {
    private static final DJISDKManager INSTANCE = new DJISDKManager();

    public interface SDKManagerCallback {
        void onRegister(DJIError error);

        void onProductDisconnect();

        void onProductConnect(BaseProduct product);

        void onProductChanged(BaseProduct product);

        void onComponentChange(BaseProduct.ComponentKey key, BaseComponent oldComponent, BaseComponent newComponent);

        void onInitProcess(DJISDKInitEvent event, int totalProcess);

        void onDatabaseDownloadProgress(long current, long total);
    }

    private DJISDKManager() {
    }

    public static synchronized DJISDKManager getInstance() {
        return INSTANCE;
    }

    public MissionControl getMissionControl() {
        return MissionControl.getInstance();
    }

    /** Connects nothing: without registration there is no product link. */
    public boolean startConnectionToProduct() {
        return false;
    }

    public void registerApp(Context context, SDKManagerCallback callback) {
        callback.onRegister(DJISDKError.EMPTY_APP_KEY);
    }
}
