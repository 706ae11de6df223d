package dji.sdk.mission;

import dji.sdk.mission.activetrack.ActiveTrackOperator;
import dji.sdk.mission.timeline.TimelineElementFeedback;

/** Stand-in for DJI MSDK 4.16.4 MissionControl: holds the one ActiveTrack operator. */
public class MissionControl implements TimelineElementFeedback, Triggerable {
    private static final MissionControl INSTANCE = new MissionControl();
    /**
     * Only ActiveTrack is offered; the SDK also runs timeline missions.
     */
    private final ActiveTrackOperator activeTrackOperator = new ActiveTrackOperator();

    private MissionControl() {
    }

    public static MissionControl getInstance() { return INSTANCE; }
    public ActiveTrackOperator getActiveTrackOperator() { return activeTrackOperator; }
}
