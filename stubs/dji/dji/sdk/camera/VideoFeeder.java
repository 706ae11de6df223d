package dji.sdk.camera;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for DJI MSDK 4.16.4 VideoFeeder: a primary feed that takes listeners; it delivers
 * what the stand-in aircraft's camera streams through standin.StandInVideoFeeder.
 */
public abstract class VideoFeeder {
    private static final VideoFeeder INSTANCE = new standin.StandInVideoFeeder();
    protected final Set<VideoDataListener> listeners = new CopyOnWriteArraySet<>();
    protected VideoFeed primaryVideoFeed;

    public interface VideoDataListener {
        void onReceive(byte[] data, int size);
    }

    public interface VideoFeed {
        boolean addVideoDataListener(VideoDataListener listener);
    }

    protected VideoFeeder() {
        primaryVideoFeed = listeners::add;
    }

    public static VideoFeeder getInstance() { return INSTANCE; }
    public VideoFeed getPrimaryVideoFeed() { return primaryVideoFeed; }
}
