/*
 * Immutable snapshot of tracking state, kept as strings; the boolean properties are computed from
 * state on each read, so they never disagree with it.
 */
package net.torlabex.bridge.core.adapter

/**
 * Snapshot of the live tracking/follow state.
 */
data class TrackingState(
    val mode: String = "TRACE",
    /** "IDLE" when nothing is tracked. */
    val state: String = "IDLE",
    val targetX: Float = 0f,
    val targetY: Float = 0f,
    val targetW: Float = 0f,
    val targetH: Float = 0f,
    val confidence: String = "NONE",
    val retreatEnabled: Boolean = false,
) {
    /**
     * An empty string also counts as inactive, not just IDLE.
     */
    val active: Boolean get() = state != "IDLE" && state != ""
    val awaitingConfirm: Boolean get() = state == "WAITING_FOR_CONFIRMATION"
    val cameraOnly: Boolean get() = state == "ONLY_CAMERA_FOLLOWING"
}
