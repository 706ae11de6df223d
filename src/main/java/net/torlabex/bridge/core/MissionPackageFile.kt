/*
 * Wraps a mission package parsed by CanonicalJson and exposes its fields as computed properties
 * that read the JSON again on every access. Required fields go through getValue, so a missing key
 * throws NoSuchElementException when it is read, not at parse. The signature and
 * operatorRegistration properties return null when the key is absent or JSON null. hashableContent
 * rebuilds the subset to be hashed, leaving out packageId, contentHash and signature.
 */
package net.torlabex.bridge.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A parsed mission package with accessors for its fields. */
class MissionPackageFile private constructor(val root: JsonObject) {
    val packageId: String get() = string("packageId")
    val contentHash: String get() = string("contentHash")
    val releaseChannel: String get() = string("releaseChannel")
    /**
     * contentOrNull maps JSON null to null, but jsonPrimitive throws if the value is an object or
     * array.
     */
    val signature: String? get() = root["signature"]?.jsonPrimitive?.contentOrNull
    val operatorRegistration: String? get() = root["operatorRegistration"]?.jsonPrimitive?.contentOrNull

    val sourceMission: JsonObject get() = root.getValue("sourceMission").jsonObject
    val compiledMission: JsonObject get() = root.getValue("compiledMission").jsonObject
    val capabilitySnapshot: JsonObject get() = root.getValue("capabilitySnapshot").jsonObject

    val missionName: String get() = sourceMission.getValue("name").jsonPrimitive.content
    val capabilityProfileId: String
        get() = compiledMission.getValue("capabilityProfileId").jsonPrimitive.content
    val trajectoryHash: String get() = compiledMission.getValue("trajectoryHash").jsonPrimitive.content
    /**
     * Numbers are read as text and then parsed, so a quoted "12.5" also works; non-numeric text
     * throws NumberFormatException.
     */
    val durationS: Double get() = compiledMission.getValue("durationS").jsonPrimitive.content.toDouble()
    val distanceM: Double get() = compiledMission.getValue("distanceM").jsonPrimitive.content.toDouble()

    /**
     * An absent exportAdapters key gives an empty list, but a present non-array value throws.
     */
    val exportAdapters: List<String>
        get() = capabilitySnapshot["exportAdapters"]?.jsonArray?.map { it.jsonPrimitive.content }
            ?: emptyList()

    /**
     * Builds a new list on each access, keeping the order of the JSON array.
     */
    val trajectory: List<TrajectoryPoint>
        get() = compiledMission.getValue("trajectory").jsonArray.map { sample ->
            val point = sample.jsonObject
            TrajectoryPoint(
                latitude = point.double("latitude"),
                longitude = point.double("longitude"),
                altitudeM = point.double("altitudeM"),
                timeS = point.double("timeS"),
            )
        }

    private fun JsonObject.double(name: String): Double =
        getValue(name).jsonPrimitive.content.toDouble()

    private fun string(name: String): String = root.getValue(name).jsonPrimitive.content

    /** The subset of fields that is hashed; operatorRegistration only when present. */
    fun hashableContent(): JsonObject = buildJsonObject {
        put("releaseChannel", root.getValue("releaseChannel"))
        put("sourceMission", root.getValue("sourceMission"))
        put("compiledMission", root.getValue("compiledMission"))
        put("capabilitySnapshot", root.getValue("capabilitySnapshot"))
        // Added only when the key exists; a key holding JSON null is still copied.
        root["operatorRegistration"]?.let { put("operatorRegistration", it) }
    }

    companion object {
        /**
         * Throws if the top-level JSON value is not an object.
         */
        fun parse(text: String): MissionPackageFile =
            MissionPackageFile(CanonicalJson.parse(text).jsonObject)
    }
}
