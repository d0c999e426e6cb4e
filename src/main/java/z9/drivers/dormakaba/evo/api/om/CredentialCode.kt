/*
 * Code credential whose information Gson maps under "information"; copyWithNewId clones it under
 * another id.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialCode(
    @SerializedName("information")
    val information: CredentialCodeInformation
) : Credential() {
    override fun copyWithNewId(newId: String): CredentialCode =
        CredentialCode(information).also {
            // id, configuration and uid are inherited rather than constructor parameters, so each
            // is set after construction.
            it.id = newId
            it.configuration = this.configuration
            it.uid = this.uid
        }
}
