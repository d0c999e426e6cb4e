/*
 * Two battery states, mapped to and from the JSON strings GOOD and LOW.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class AccessDeviceBatteryState {
    @SerializedName("GOOD")
    GOOD,

    @SerializedName("LOW")
    LOW,
}
