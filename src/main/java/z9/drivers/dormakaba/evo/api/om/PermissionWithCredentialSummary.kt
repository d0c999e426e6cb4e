package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A summary of how a credential has access to devices. This is used by Gson to deserialize data
 * from the server.
 */
data class PermissionWithCredentialSummary(
    @SerializedName("credentialId")
    val credentialId: String,
    /**
     * The type of this credential ID.
     */
    @SerializedName("type")
    val type: CredentialIdentifierType,
    @SerializedName("status")
    val status: String,
    @JsonAdapter(DateTimeToMinuteJsonAdapter::class)

    @SerializedName("validFrom")
    val validFrom: Date? = null,

    @JsonAdapter(DateTimeToMinuteJsonAdapter::class)

    @SerializedName("validUntil")
    val validUntil: Date? = null,

    @SerializedName("schedule")
    val schedule: List<PermissionSchedule>?,

    @SerializedName("privacyOverride")
    val privacyOverride: Boolean? = null

) {
    fun toPermission(): Permission {
        return Permission(
            this.validFrom,
            this.validUntil,
            this.schedule ?: emptyList(),
            this.privacyOverride
        )
    }
}
