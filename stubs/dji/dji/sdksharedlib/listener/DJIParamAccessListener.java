package dji.sdksharedlib.listener;

/** Stand-in for DJI MSDK 4.16.4 DJIParamAccessListener, kept only as MediaManager's supertype. */
public interface DJIParamAccessListener {
}
