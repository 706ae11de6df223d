package dji.common.mission.activetrack;

/** Stand-in for DJI MSDK 4.16.4 ActiveTrackTargetState. */
public enum ActiveTrackTargetState {
    WAITING_FOR_CONFIRMATION, TRACKING_WITH_HIGH_CONFIDENCE, TRACKING_WITH_LOW_CONFIDENCE
}
