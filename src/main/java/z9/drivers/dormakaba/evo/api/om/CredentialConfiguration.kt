/*
 * Gson model of a credential's optional name and validity window; each field defaults to null, and
 * both dates pass through DateTimeToMinuteJsonAdapter.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.util.Date

data class CredentialConfiguration(
    @SerializedName("name") val name: String? = null,
    @JsonAdapter(DateTimeToMinuteJsonAdapter::class)
    @SerializedName("validFrom") val validFrom: Date? = null,
    @JsonAdapter(DateTimeToMinuteJsonAdapter::class)
    @SerializedName("validUntil") val validUntil: Date? = null
)
