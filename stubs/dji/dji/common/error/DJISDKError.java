/*
 * Only two registration results, each with error code -1.
 */
package dji.common.error;

/** Stand-in for DJI MSDK 4.16.4 DJISDKError: the registration results. */
public class DJISDKError extends DJIError {
    public static final DJISDKError REGISTRATION_SUCCESS = new DJISDKError("Registration succeeded.");
    public static final DJISDKError EMPTY_APP_KEY =
            new DJISDKError("The app key is empty: the SDK stand-in holds no key and registers no app.");

    private DJISDKError(String description) {
        super(description);
    }
}
