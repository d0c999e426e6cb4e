/*
 * Gson response listing per-device permissions; devices stays null when absent.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialPermissionsResponse(
    @SerializedName("devices")
    val devices: List<AccessDevicePermission>? = null
)
