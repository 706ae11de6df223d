package dji.midware.uio;

/** Stand-in for the DJI MSDK 4.16.4 interface of this name, kept only as DJICodecManager's supertype. */
public interface ddd {
}
