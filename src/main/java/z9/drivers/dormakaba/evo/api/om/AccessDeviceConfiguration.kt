/*
 * Holds a device's configuration as a Gson-mapped data class. Every field is nullable and defaults
 * to null, so one value can describe just some of the settings, and copy() can change single
 * fields while keeping the rest.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * When writing JSON, Gson puts the time zone under "timezone" only, because the alternate name is
 * used just for reading.
 */
data class AccessDeviceConfiguration(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("keyCodeEnabled")
    val keyCodeEnabled: Boolean? = null,
    @SerializedName("oneTouchRelock")
    val oneTouchRelock: OneTouchRelock? = null,
    @SerializedName("volume")
    val volume: AccessDeviceVolume? = null,
    @SerializedName("autoRelockActivated")
    val autoRelockActivated: Boolean? = null,
    @SerializedName("autoRelockTime")
    val autoRelockTime: Int? = null,
    // accepted as both "timezone" and "timeZone"
    @SerializedName(value = "timezone", alternate = ["timeZone"])
    val timeZone: String? = null,
    @SerializedName("credentialOperationMode")
    val credentialOperationMode: CredentialOperationMode? = null,
    @SerializedName("operationMode")
    val operationMode: String? = null,
    @SerializedName("wifiSsid")
    val wifiSsid: String? = null,
)
