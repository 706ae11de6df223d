/*
 * Keeps session cookies, the last mission list, packages and exports as files in a field-cache
 * folder, and implements the session store that ApiClient reads and writes cookies through. Each
 * item is a plain text or JSON file named by mission and adapter id. A missing file reads as null,
 * or as an empty list for missions.
 */
package net.torlabex.bridge

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * What the app keeps in filesDir for work in the field: the session cookies, the last mission
 * list, and each mission's package and exports, so they open again without a connection.
 */
class FieldCache(filesDir: File) : ApiClient.SessionStore {
    /**
     * The directory is created once per instance, and the result of mkdirs is not checked.
     */
    private val dir = File(filesDir, "field-cache").apply { mkdirs() }

    /**
     * For example, {"sid":"abc"} gives the map sid to abc, and a missing file gives null.
     */
    override fun loadSession(): Map<String, String>? =
        read("session.json")?.let { text -> Json.parseToJsonElement(text).jsonObject.mapValues { it.value.jsonPrimitive.content } }

    override fun saveSession(cookies: Map<String, String>) =
        write("session.json", JsonObject(cookies.mapValues { JsonPrimitive(it.value) }).toString())

    /**
     * Deleting a file that is absent has no effect.
     */
    override fun clearSession() {
        File(dir, "session.json").delete()
    }

    /**
     * Each save overwrites the whole list with four string fields per mission.
     */
    fun saveMissions(missions: List<ApiClient.MissionSummary>) = write("missions.json", buildJsonArray {
        missions.forEach { m ->
            add(buildJsonObject { put("id", m.id); put("name", m.name); put("status", m.status); put("projectId", m.projectId) })
        }
    }.toString())

    fun loadMissions(): List<ApiClient.MissionSummary> =
        read("missions.json")?.let { text ->
            Json.parseToJsonElement(text).jsonArray.map {
                val o = it.jsonObject
                // getValue throws when a key is missing, so an entry without all four fields fails
                // the whole load.
                fun s(key: String) = o.getValue(key).jsonPrimitive.content
                ApiClient.MissionSummary(s("id"), s("name"), s("status"), s("projectId"))
            }
        } ?: emptyList()

    /**
     * The mission id is placed into the file name exactly as given.
     */
    fun savePackage(missionId: String, text: String) = write("package-$missionId.json", text)

    fun loadPackage(missionId: String): String? = read("package-$missionId.json")

    fun saveExport(missionId: String, adapterId: String, filename: String, bytes: ByteArray) {
        // The name file is written before the bytes, and the load needs both to exist.
        write("export-$missionId-$adapterId.name", filename)
        File(dir, "export-$missionId-$adapterId.bin").writeBytes(bytes)
    }

    /** The cached export as file name and bytes, or null when none was kept. */
    fun loadExport(missionId: String, adapterId: String): Pair<String, ByteArray>? {
        val name = read("export-$missionId-$adapterId.name") ?: return null
        val bytes = File(dir, "export-$missionId-$adapterId.bin").takeIf { it.exists() }?.readBytes() ?: return null
        return name to bytes
    }

    private fun read(name: String): String? = File(dir, name).takeIf { it.exists() }?.readText()

    /**
     * writeText replaces any earlier content of the file.
     */
    private fun write(name: String, text: String) = File(dir, name).writeText(text)
}
