/*
 * Gson model of one device event: device ID, timestamp and battery level, plus optional site,
 * battery, privacy and credential details.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class DeviceEventDescription(
    @SerializedName("action")
    val action: DeviceEventAction?,
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("siteId")
    val siteId: String? = null,
    @SerializedName("timestamp")
    val timestamp: Int,
    @SerializedName("batteryLevel")
    val batteryLevel: String,
    @SerializedName("batteryPercentage")
    val batteryPercentage: String? = null,
    @SerializedName("batteryStateEx")
    val batteryStateEx: String? = null,
    @SerializedName("privacyOverride")
    val privacyOverride: String? = null,
    @SerializedName("identifierType")
    val identifierType: CredentialIdentifierType? = null,
    @SerializedName("credentialId")
    val credentialId: String? = null
)
