/*
 * Mobile credential whose information Gson maps under "information"; copyWithNewId returns a copy
 * carrying a new id.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialMobile(
    @SerializedName("information")
    val information: CredentialMobileInformation
) : Credential() {
    override fun copyWithNewId(newId: String): CredentialMobile =
        CredentialMobile(information).also {
            // Only information goes through the constructor, so the inherited id, configuration
            // and uid are assigned here.
            it.id = newId
            it.configuration = this.configuration
            it.uid = this.uid
        }
}
