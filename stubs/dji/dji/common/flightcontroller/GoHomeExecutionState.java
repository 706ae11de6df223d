package dji.common.flightcontroller;

/** Stand-in for DJI MSDK 4.16.4 GoHomeExecutionState: the go-home stages the stand-in flies. */
public enum GoHomeExecutionState {
    NOT_EXECUTING, GO_UP_TO_HEIGHT, AUTO_FLY_TO_HOME_POINT, GO_DOWN_TO_GROUND, COMPLETED
}
