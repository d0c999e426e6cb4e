/*
 * Gson wrapper whose nullable permissions object holds a nullable sites list.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class UserPermissionsResponse(
    @SerializedName("permissions")
    val permissions: UserSitesRequest? = null,
)
