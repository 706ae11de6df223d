package net.torlabex.bridge.core.guidance

/**
 * One produced tick: the velocity command to fly, how far through the shot we
 * are, whether it's finished, and any [action] the caller must perform. The
 * gimbal pitch is carried here for the caller to apply. [note] is user-facing
 * text.
 */
data class ShotOutput(
    val command: VelocityCommand,
    val progress: Double,         // 0..1
    val done: Boolean,            // the shot is complete
    val action: GuidanceAction = GuidanceAction.NONE,
    val gimbalPitchDeg: Double? = null,
    val note: String? = null,
)
