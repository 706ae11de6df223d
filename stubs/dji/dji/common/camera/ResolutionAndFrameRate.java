/*
 * compareTo orders by resolution first and then by frame rate, each in its enum's declaration
 * order.
 */
package dji.common.camera;

/** Stand-in for DJI MSDK 4.16.4 ResolutionAndFrameRate: a video resolution with its frame rate. */
public class ResolutionAndFrameRate implements Comparable<ResolutionAndFrameRate> {
    private final SettingsDefinitions.VideoResolution resolution;
    private final SettingsDefinitions.VideoFrameRate frameRate;

    public ResolutionAndFrameRate(SettingsDefinitions.VideoResolution resolution, SettingsDefinitions.VideoFrameRate frameRate) {
        this.resolution = resolution;
        this.frameRate = frameRate;
    }

    public SettingsDefinitions.VideoResolution getResolution() { return resolution; }
    public SettingsDefinitions.VideoFrameRate getFrameRate() { return frameRate; }

    public int compareTo(ResolutionAndFrameRate o) {
        int c = resolution.compareTo(o.resolution);
        return c != 0 ? c : frameRate.compareTo(o.frameRate);
    }
}
