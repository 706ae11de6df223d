package dji.sdk.mission.activetrack;

import android.graphics.RectF;
import dji.common.error.DJIError;
import dji.common.mission.activetrack.ActiveTrackMission;
import dji.common.mission.activetrack.ActiveTrackMissionEvent;
import dji.common.mission.activetrack.ActiveTrackMode;
import dji.common.mission.activetrack.ActiveTrackState;
import dji.common.mission.activetrack.ActiveTrackTargetState;
import dji.common.mission.activetrack.ActiveTrackTrackingState;
import dji.common.util.CommonCallbacks;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for DJI MSDK 4.16.4 ActiveTrackOperator, running ActiveTrack's states: startTracking with
 * a target rectangle -> WAITING_FOR_CONFIRMATION; acceptConfirmation -> AIRCRAFT_FOLLOWING, or
 * ONLY_CAMERA_FOLLOWING in the spotlight modes (only the camera turns); rejectConfirmation or
 * stopTracking -> IDLE. Every change goes to the listeners.
 */
@SuppressWarnings("unchecked")
public class ActiveTrackOperator {
    private final List<ActiveTrackMissionOperatorListener> listeners = new CopyOnWriteArrayList<>();
    private ActiveTrackState state = ActiveTrackState.IDLE;
    private ActiveTrackMode mode = ActiveTrackMode.TRACE;
    private RectF target;

    public void addListener(ActiveTrackMissionOperatorListener listener) { listeners.add(listener); }
    public void removeListener(ActiveTrackMissionOperatorListener listener) { listeners.remove(listener); }

    public void startTracking(ActiveTrackMission mission, CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            RectF rect = mission.getTargetRect();
            if (state != ActiveTrackState.IDLE) fail(callback, "ActiveTrack is already running.");
            else if (rect == null || rect.isEmpty()) fail(callback, "The target rectangle is empty.");
            else {
                mode = mission.getMode();
                target = rect;
                move(ActiveTrackState.WAITING_FOR_CONFIRMATION, callback);
            }
        }
    }

    public void acceptConfirmation(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            if (state != ActiveTrackState.WAITING_FOR_CONFIRMATION) fail(callback, "No target is waiting for confirmation.");
            else move(following(), callback);
        }
    }

    public void rejectConfirmation(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            if (state != ActiveTrackState.WAITING_FOR_CONFIRMATION) fail(callback, "No target is waiting for confirmation.");
            else move(ActiveTrackState.IDLE, callback);
        }
    }

    public void stopTracking(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            move(ActiveTrackState.IDLE, callback);
        }
    }

    public void switchMode(ActiveTrackMode mode, CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            this.mode = mode;
            boolean followingNow = state == ActiveTrackState.AIRCRAFT_FOLLOWING || state == ActiveTrackState.ONLY_CAMERA_FOLLOWING;
            move(followingNow ? following() : state, callback);
        }
    }

    private ActiveTrackState following() {
        boolean spotlight = mode == ActiveTrackMode.SPOTLIGHT || mode == ActiveTrackMode.SPOTLIGHT_PRO;
        return spotlight ? ActiveTrackState.ONLY_CAMERA_FOLLOWING : ActiveTrackState.AIRCRAFT_FOLLOWING;
    }

    private void move(ActiveTrackState next, CommonCallbacks.CompletionCallback callback) {
        ActiveTrackState previous = state;
        state = next;
        // Every non-idle event reports high confidence and the rectangle given at start, whereas
        // the SDK's tracking state follows the target as the aircraft's vision system sees it.
        ActiveTrackTrackingState tracking = next == ActiveTrackState.IDLE ? null : new ActiveTrackTrackingState.Builder()
                .state(next == ActiveTrackState.WAITING_FOR_CONFIRMATION
                        ? ActiveTrackTargetState.WAITING_FOR_CONFIRMATION
                        : ActiveTrackTargetState.TRACKING_WITH_HIGH_CONFIDENCE)
                .targetRect(target).build();
        // Success is reported at once, before the listeners hear of the change, with no aircraft
        // involved; the SDK reports only after the aircraft responds.
        if (callback != null) callback.onResult(null);
        ActiveTrackMissionEvent event = new ActiveTrackMissionEvent(previous, next, null, tracking);
        for (ActiveTrackMissionOperatorListener l : listeners) l.onUpdate(event);
    }

    private static void fail(CommonCallbacks.CompletionCallback callback, String description) {
        if (callback != null) callback.onResult(new DJIError(description) { });
    }
}
