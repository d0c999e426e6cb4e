/*
 * Gson model of a permission: a required list of PermissionSchedule entries, with an optional
 * validity window and privacy override.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * validFrom and validUntil go through DateTimeToMinuteJsonAdapter, and either one may be null.
 */
data class Permission(
    @SerializedName("validFrom") @JsonAdapter(DateTimeToMinuteJsonAdapter::class) val validFrom: Date? = null,
    @SerializedName("validUntil") @JsonAdapter(DateTimeToMinuteJsonAdapter::class) val validUntil: Date? = null,
    @SerializedName("schedule") val schedule: List<PermissionSchedule>,
    @SerializedName("privacyOverride") val privacyOverride: Boolean? = null
)
