package dji.common.mission.activetrack;

import android.graphics.RectF;

/** Stand-in for DJI MSDK 4.16.4 ActiveTrackMission: the target rectangle and the mode. */
public class ActiveTrackMission {
    private final RectF targetRect;
    private final ActiveTrackMode mode;

    public ActiveTrackMission(RectF targetRect, ActiveTrackMode mode) {
        this.targetRect = targetRect;
        this.mode = mode;
    }

    public RectF getTargetRect() { return targetRect; }
    public ActiveTrackMode getMode() { return mode; }
}
