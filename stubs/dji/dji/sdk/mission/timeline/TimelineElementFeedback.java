package dji.sdk.mission.timeline;

/** Stand-in for DJI MSDK 4.16.4 TimelineElementFeedback, kept only as MissionControl's supertype. */
public interface TimelineElementFeedback {
}
