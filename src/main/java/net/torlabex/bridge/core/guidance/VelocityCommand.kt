package net.torlabex.bridge.core.guidance

/**
 * One virtual-stick setpoint: north, east and vertical speeds plus the absolute
 * heading. A hover is all-zero components at the given heading.
 */
data class VelocityCommand(
    val northMS: Double,
    val eastMS: Double,
    val upMS: Double,
    val headingDeg: Double,
) {
    /**
     * Zero speed on all three axes, keeping the given heading rather than resetting it.
     */
    companion object {
        /** Hold position at the given heading — the safe idle. */
        fun hover(headingDeg: Double) = VelocityCommand(0.0, 0.0, 0.0, headingDeg)
    }
}
