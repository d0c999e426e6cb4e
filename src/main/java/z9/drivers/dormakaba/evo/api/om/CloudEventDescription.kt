/*
 * Holds one cloud event's fields as Gson reads or writes them. Each property is bound to the JSON
 * key named in its @SerializedName. Every property is nullable, so any key missing from a payload
 * leaves that property null.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * Only action lacks a default, so Kotlin callers must pass it, though null is allowed. createdAt
 * and updatedAt stay as raw strings, while timestamp is read as an Int.
 */
data class CloudEventDescription(
    @SerializedName("action") val action: CloudEventAction?,
    @SerializedName("deviceId") val deviceId: String? = null,
    @SerializedName("identifierType") val identifierType: CredentialIdentifierType? = null,
    @SerializedName("credentialId") val credentialId: String? = null,
    @SerializedName("configuration") val configuration: String? = null,
    @SerializedName("siteId") val siteId: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("invitationId") val invitationId: String? = null,
    @SerializedName("firstName") val firstName: String? = null,
    @SerializedName("lastName") val lastName: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("offlineUpdateId") val offlineUpdateId: String? = null,
    @SerializedName("offlineRelayDeviceId") val offlineRelayDeviceId: String? = null,
    @SerializedName("offlineAuditLogsRequestId") val offlineAuditLogsRequestId: String? = null,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("updatedAt") val updatedAt: String? = null,
    @SerializedName("timestamp") val timestamp: Int? = null,
)
