/*
 * Picks the concrete Credential subtype from which key the nested information object holds. It
 * then hands the whole JSON back to Gson's context for that subtype, and unmatched shapes raise
 * JsonParseException.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class CredentialDeserializer : JsonDeserializer<Credential> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Credential {

        val information = json.asJsonObject["information"].asJsonObject

        // Order settles overlaps: an information object holding both code and rfidNumber becomes
        // CredentialCode.
        return when {
            information.has("code") -> context.deserialize(json, CredentialCode::class.java)
            information.has("rfidNumber") -> context.deserialize(json, CredentialRFID::class.java)
            information.has("identifier") -> context.deserialize(json, CredentialMobile::class.java)
            else -> throw JsonParseException("Unknown type")
        }
    }
}
