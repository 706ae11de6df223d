package dji.common.mission.activetrack;

/** Stand-in for DJI MSDK 4.16.4 ActiveTrackMode. */
public enum ActiveTrackMode {
    TRACE, PROFILE, SPOTLIGHT, SPOTLIGHT_PRO
}
