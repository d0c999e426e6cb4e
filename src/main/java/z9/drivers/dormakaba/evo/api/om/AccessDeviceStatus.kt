/*
 * Gson-mapped status snapshot of an access device, covering commissioning, firmware, connectivity,
 * battery, Wi-Fi signal and MAC address, with every field nullable so absent JSON keys need no
 * special handling.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Connected, lastUpdate, batteryState, wifiRssiLevel, wifiRssiState and batteryLevel have no
 * defaults, so Kotlin callers must pass them, even as null.
 */
data class AccessDeviceStatus(
    @SerializedName("commissioned") val commissioned: Boolean? = null,
    @SerializedName("firmwareVersion") val firmwareVersion: String? = null,
    @SerializedName("connected") val connected: Boolean?,
    @SerializedName("lastUpdate") val lastUpdate: Date?,
    @SerializedName("batteryState") val batteryState: AccessDeviceBatteryState?,
    @SerializedName("wifiRssiLevel") val wifiRssiLevel: String?,
    @SerializedName("wifiRssiState") val wifiRssiState: String?,
    @SerializedName("batteryLevel") val batteryLevel: String?,
    @SerializedName("batteryPercentage") val batteryPercentage: String? = null,
    @SerializedName("batteryStateEx") val batteryStateEx: String? = null,
    @SerializedName("macAddress") val macAddress: String? = null
)
