package net.torlabex.bridge.core.guidance

/**
 * The kinds of shot that can be flown.
 */
enum class ShotType {
    /**
     * Entries' ordinals follow declaration order, so reordering changes them.
     */
    ORBIT,
    DRONIE,
    ROCKET,
    HELIX,
}
