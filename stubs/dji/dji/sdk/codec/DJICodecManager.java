package dji.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

/** Stand-in for DJI MSDK 4.16.4 DJICodecManager: no decoder; data sent to it is dropped. */
public class DJICodecManager implements dji.midware.uio.ddd {
    public DJICodecManager(Context context, SurfaceTexture surface, int width, int height) {
    }

    public void sendDataToDecoder(byte[] data, int size) { }
    public void cleanSurface() { }
    public void destroyCodec() { }
}
