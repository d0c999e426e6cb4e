/*
 * Gson maps each two-letter constant to and from a full English day name, so TU becomes "Tuesday".
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class DayOfWeek {
    @SerializedName("Monday") MO,
    @SerializedName("Tuesday") TU,
    @SerializedName("Wednesday") WE,
    @SerializedName("Thursday") TH,
    @SerializedName("Friday") FR,
    @SerializedName("Saturday") SA,
    @SerializedName("Sunday") SU
}
