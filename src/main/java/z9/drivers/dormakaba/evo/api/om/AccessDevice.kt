/*
 * Gson-mapped device record: siteId and configuration must be given when it is built in Kotlin,
 * while deviceId, model and status default to null.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class AccessDevice(
    @SerializedName("deviceId")
    val deviceId: String? = null,
    @SerializedName("siteId")
    val siteId: String,
    @SerializedName("model")
    val model: String? = null,
    @SerializedName("configuration")
    val configuration: AccessDeviceConfiguration,
    @SerializedName("status")
    val status: AccessDeviceStatus? = null,
)
