/*
 * Receives active-track mission events through onUpdate.
 */
package dji.sdk.mission.activetrack;

import dji.common.mission.activetrack.ActiveTrackMissionEvent;

/** Stand-in for DJI MSDK 4.16.4 ActiveTrackMissionOperatorListener. */
public interface ActiveTrackMissionOperatorListener {
    void onUpdate(ActiveTrackMissionEvent event);
}
