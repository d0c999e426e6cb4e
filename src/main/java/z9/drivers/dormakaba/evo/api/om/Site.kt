/*
 * Gson maps this site record to and from JSON; id and postcode are nullable, while name, country
 * and state are not.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class Site(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("name")
    val name: String,
    @SerializedName("country")
    val country: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("postcode")
    val postCode: String? = null
)
