/*
 * Holds a target's state and rectangle, copied from a Builder when build is called.
 */
package dji.common.mission.activetrack;

import android.graphics.RectF;

/** Stand-in for DJI MSDK 4.16.4 ActiveTrackTrackingState: the tracked target. */
public class ActiveTrackTrackingState {
    private final ActiveTrackTargetState state;
    private final RectF targetRect;

    private ActiveTrackTrackingState(Builder b) {
        state = b.state;
        targetRect = b.targetRect;
    }

    public ActiveTrackTargetState getState() { return state; }
    public RectF getTargetRect() { return targetRect; }

    public static final class Builder {
        private ActiveTrackTargetState state;
        private RectF targetRect;

        public Builder state(ActiveTrackTargetState v) { state = v; return this; }
        public Builder targetRect(RectF v) { targetRect = v; return this; }
        public ActiveTrackTrackingState build() { return new ActiveTrackTrackingState(this); }
    }
}
