package dji.sdk.mission;

/** Stand-in for DJI MSDK 4.16.4 Triggerable, kept only as MissionControl's supertype. */
public interface Triggerable {
}
