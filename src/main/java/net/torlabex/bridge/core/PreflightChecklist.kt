/*
 * Holds a fixed list of preflight items and reports whether a given set of checked IDs covers
 * every one of them.
 */
package net.torlabex.bridge.core

object PreflightChecklist {
    /**
     * List order is kept as written, and the ids are what complete compares against, so renaming
     * one changes which checks count.
     */
    val items: List<PreflightItem> = listOf(
        PreflightItem("weather", "Weather and wind within aircraft limits", "Wind below the drone's resistance, no rain or fog."),
        PreflightItem("site", "Takeoff site and surroundings checked", "Obstacles, people, animals and permissions on site."),
        PreflightItem("airspace", "Airspace and zones verified", "Restriction maps for this day and location."),
        PreflightItem("aircraft", "Aircraft undamaged, propellers tightened", "Visual check of the frame, propellers and gimbal."),
        PreflightItem("batteries", "Batteries charged and healthy", "Controller and phone included; retire swollen packs."),
        PreflightItem("rth", "Return altitude and home point set", "RTH above the tallest obstacle around."),
        PreflightItem("mission", "Mission in the app matches the approved plan", "Right plan version, altitudes and speeds."),
    )

    /**
     * IDs that match no item are ignored, and an empty set returns false because the list is not
     * empty.
     */
    fun complete(checkedIds: Set<String>) = items.all { it.id in checkedIds }
}
