/*
 * Gson-mapped record of an access device: a required id, optional name.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class AccessDeviceSummary(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String? = null,
)
