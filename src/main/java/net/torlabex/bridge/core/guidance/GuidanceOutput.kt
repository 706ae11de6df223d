/*
 * Bundles one guidance step's velocity command with its phase and progress; action defaults to
 * NONE.
 */
package net.torlabex.bridge.core.guidance

data class GuidanceOutput(
    val command: VelocityCommand,
    val phase: GuidancePhase,
    val targetIndex: Int,
    val progress: Double,
    val action: GuidanceAction = GuidanceAction.NONE,
    val note: String? = null,
)
