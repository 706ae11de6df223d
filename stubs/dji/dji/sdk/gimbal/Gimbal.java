package dji.sdk.gimbal;

import dji.common.gimbal.GimbalMode;
import dji.common.gimbal.Rotation;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;

/** Stand-in for DJI MSDK 4.16.4 Gimbal; the stand-in aircraft's gimbal implements it. */
public abstract class Gimbal extends BaseComponent {
    public abstract void setMode(GimbalMode mode, CommonCallbacks.CompletionCallback callback);
    public abstract void rotate(Rotation rotation, CommonCallbacks.CompletionCallback callback);
    public abstract void reset(CommonCallbacks.CompletionCallback callback);
}
