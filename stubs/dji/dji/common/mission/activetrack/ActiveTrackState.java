package dji.common.mission.activetrack;

import dji.common.mission.MissionState;

/** Stand-in for DJI MSDK 4.16.4 ActiveTrackState: the ActiveTrack states the stand-in goes through. */
public class ActiveTrackState extends MissionState {
    /**
     * The SDK class defines more states than these four.
     */
    public static final ActiveTrackState IDLE = new ActiveTrackState("IDLE");
    public static final ActiveTrackState WAITING_FOR_CONFIRMATION = new ActiveTrackState("WAITING_FOR_CONFIRMATION");
    public static final ActiveTrackState AIRCRAFT_FOLLOWING = new ActiveTrackState("AIRCRAFT_FOLLOWING");
    public static final ActiveTrackState ONLY_CAMERA_FOLLOWING = new ActiveTrackState("ONLY_CAMERA_FOLLOWING");

    private ActiveTrackState(String name) {
        super(name);
    }
}
