/*
 * Phase labels a GuidanceOutput reports, as plain enum values carrying no data.
 */
package net.torlabex.bridge.core.guidance

enum class GuidancePhase { CLIMB, ENROUTE, HOLD, DONE, ABORTED }
