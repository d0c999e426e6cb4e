package z9.drivers.dormakaba.evo.api.om

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

object DormakabaEvoJson {

    /** Gson with [CredentialDeserializer] registered for [Credential]. */
    fun buildGson(): Gson = GsonBuilder()
        .registerTypeAdapter(Credential::class.java, CredentialDeserializer())
        .create()

    /**
     * A plain Gson for the [EventDescription] catalogue, *without* [buildGson]'s registrations.
     */
    fun buildGson_EventDescription(): Gson = GsonBuilder().create()

    /**
     * Extract one top-level string field from a raw JSON body: `null` if absent, null, non-string, or the body is
     * not a JSON object.
     */
    fun stringField(json: String?, name: String): String? {
        if (json.isNullOrBlank()) return null
        return try {
            val tree = JsonParser.parseString(json)
            if (!tree.isJsonObject) return null
            tree.asJsonObject.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        } catch (_: JsonParseException) {
            null
        }
    }

    /**
     * A short *shape* description of a response body, for log lines. Never the body text itself.
     */
    fun describeShape(body: String?): String =
        if (body.isNullOrBlank()) {
            "empty body"
        } else {
            try {
                val tree = JsonParser.parseString(body)
                when {
                    tree.isJsonObject -> "top-level fields: ${tree.asJsonObject.keySet()}"
                    tree.isJsonArray -> "a JSON array of ${tree.asJsonArray.size()}"
                    else -> "a JSON ${if (tree.isJsonNull) "null" else "primitive"}"
                }
            } catch (_: JsonParseException) {
                "not JSON"
            }
        }

    /**
     * Readable reason from a refusal body: the primitive entries of its `details` array joined with "; ",
     * else its `message`, else the body itself.
     *
     * Best-effort: returns the body unchanged (truncated to 300 chars) when it isn't that shape.
     */
    fun refusalReason(body: String?): String {
        if (body.isNullOrBlank()) return "no reason given"
        val tree = try {
            JsonParser.parseString(body)
        } catch (_: JsonParseException) {
            null
        }
        if (tree == null || !tree.isJsonObject) return body.take(300)
        val obj = tree.asJsonObject
        val details = obj.get("details")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.filter { it.isJsonPrimitive }
            ?.map { it.asString }
            .orEmpty()
        val message = obj.get("message")
        return when {
            details.isNotEmpty() -> details.joinToString("; ")
            message != null && message.isJsonPrimitive -> message.asString
            else -> body
        }.take(300)
    }
}
