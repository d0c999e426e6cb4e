/*
 * Gson model of a mobile credential: an identifier string, its kind and an app id; toString masks
 * the identifier but prints the other two.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialMobileInformation(
    @SerializedName("identifier")
    val identifier: String,
    @SerializedName("identifierType")
    val identifierType: CredentialMobileIdentifierType,
    @SerializedName("mobileAppId")
    val mobileAppId: Int
) {
    override fun toString(): String {
        return "CredentialMobileInformation(identifier=******, identifierType=$identifierType, mobileAppId=$mobileAppId)"
    }
}
