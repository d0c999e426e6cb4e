/*
 * Gson model of a credential summary: id, name and identifier type are expected, while the
 * validity window is optional.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * Both validity dates go through DateTimeToMinuteJsonAdapter instead of Gson's default Date
 * handling, and stay null when the JSON omits them.
 */
data class CredentialSummary(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: CredentialIdentifierType,
    @SerializedName("validFrom")
    @JsonAdapter(DateTimeToMinuteJsonAdapter::class)
    val validFrom: Date? = null,
    @SerializedName("validUntil")
    @JsonAdapter(DateTimeToMinuteJsonAdapter::class)
    val validUntil: Date? = null
)
