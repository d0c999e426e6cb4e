/*
 * Gson body for a user invite: email and both names are required, and sites defaults to empty.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class UserInviteRequest(
    @SerializedName("email")
    val email: String,
    @SerializedName("firstName")
    val firstName: String,
    @SerializedName("lastName")
    val lastName: String,
    @SerializedName("sites")
    val sites: List<String> = emptyList(),
)
