/*
 * Holds one event as Gson reads it from JSON, with each property bound through @SerializedName to
 * its JSON key.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The date goes through EventDateTimeToSecondJsonAdapter instead of Gson's default Date handling,
 * and the last four fields default to null.
 */
data class Event(
    @SerializedName("origin") val origin: EventOrigin,
    @SerializedName("date") @JsonAdapter(EventDateTimeToSecondJsonAdapter::class) val date: Date,
    @SerializedName("description") val description: String,
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("correlationId") val correlationId: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("dstStatus") val dstStatus: Boolean? = null,
    @SerializedName("dstOffset") val dstOffset: String? = null
)
