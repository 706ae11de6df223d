/*
 * Produces one text form for any JSON value, with object keys sorted and no whitespace. Parsing
 * uses the default Json instance.
 */
package net.torlabex.bridge.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One text form per JSON value: object keys sorted, no whitespace; the basis of [StableHash]. */
object CanonicalJson {
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Arrays keep their order and only object keys are sorted, by String order. For example,
     * {"b":1,"a":[2, 1]} becomes {"a":[2,1],"b":1}. Keys pass through JsonPrimitive, so they are
     * quoted and escaped the same way as string values.
     */
    fun canonicalize(element: JsonElement): String = when (element) {
        is JsonObject -> element.keys.sorted().joinToString(",", "{", "}") { key ->
            JsonPrimitive(key).toString() + ":" + canonicalize(element.getValue(key))
        }
        is JsonArray -> element.joinToString(",", "[", "]") { canonicalize(it) }
        is JsonPrimitive -> element.toString()
    }
}
