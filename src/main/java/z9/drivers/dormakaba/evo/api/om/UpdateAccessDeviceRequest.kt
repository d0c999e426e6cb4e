/*
 * Gson maps this access device update request to JSON. Every field is nullable and defaults to
 * null, so a request can be built with any subset of name, relock, volume, time zone and
 * credential mode settings.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class UpdateAccessDeviceRequest(
    @SerializedName("name")
    val name: String? = null,

    @SerializedName("oneTouchRelock")
    val oneTouchRelock: Boolean? = null,

    @SerializedName("volume")
    val volume: AccessDeviceVolume? = null,

    @SerializedName("autoRelockTime")
    val autoRelockTime: Int? = null,

    @SerializedName("timeZone")
    val timeZone: String? = null,

    @SerializedName("credentialOperationMode")
    val credentialOperationMode: CredentialOperationMode? = null
)
