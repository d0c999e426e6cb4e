/*
 * Gson body holding a nullable sites list; UserPermissionsResponse also uses it as its permissions
 * object.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class UserSitesRequest(
    @SerializedName("sites")
    val sites: List<String>? = null,
)
