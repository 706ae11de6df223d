package dji.common.mission;

/** Stand-in for DJI MSDK 4.16.4 MissionState: a named mission state. */
public class MissionState {
    private final String name;

    public MissionState(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
