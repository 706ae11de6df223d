package dji.common.mission.activetrack;

import dji.common.error.DJIError;

/** Stand-in for DJI MSDK 4.16.4 ActiveTrackMissionEvent: one ActiveTrack state change. */
public class ActiveTrackMissionEvent {
    private final ActiveTrackState currentState;
    private final ActiveTrackTrackingState trackingState;

    /**
     * Previous state and error are dropped; the SDK event returns both.
     */
    public ActiveTrackMissionEvent(ActiveTrackState previousState, ActiveTrackState currentState, DJIError error,
            ActiveTrackTrackingState trackingState) {
        this.currentState = currentState;
        this.trackingState = trackingState;
    }

    public ActiveTrackState getCurrentState() { return currentState; }
    public ActiveTrackTrackingState getTrackingState() { return trackingState; }
}
