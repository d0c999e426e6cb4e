/*
 * Gson-mapped permission of one access device, whose validity dates are read and written through
 * DateTimeToMinuteJsonAdapter, and which can be turned into a Permission.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

data class AccessDevicePermission(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("status") val status: String? = null,
    @SerializedName("validFrom") @JsonAdapter(DateTimeToMinuteJsonAdapter::class) val validFrom: Date? = null,
    @SerializedName("validUntil") @JsonAdapter(DateTimeToMinuteJsonAdapter::class) val validUntil: Date? = null,
    @SerializedName("schedule") val schedule: List<PermissionSchedule>? = null,
    @SerializedName("privacyOverride") val privacyOverride: Boolean? = null
) {
    fun toPermission(): Permission {
        // A missing schedule becomes an empty list, so the Permission always gets a non-null
        // schedule; deviceId and status are not carried over.
        return Permission(validFrom, validUntil, schedule ?: listOf(), privacyOverride)
    }
}
