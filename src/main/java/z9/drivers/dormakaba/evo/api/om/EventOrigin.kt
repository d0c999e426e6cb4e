/*
 * Marks an event's source as device or cloud, mapped by Gson to the JSON strings shown.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class EventOrigin {
    @SerializedName("deviceEvent")
    DEVICE_EVENT,

    @SerializedName("cloudEvent")
    CLOUD_EVENT
}
