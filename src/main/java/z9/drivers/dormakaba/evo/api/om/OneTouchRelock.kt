/*
 * An ON/OFF setting that Gson writes and reads as the strings ON and OFF.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class OneTouchRelock {
    @SerializedName("ON")
    ON,

    @SerializedName("OFF")
    OFF
}
