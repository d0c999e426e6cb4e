/*
 * RFID credential whose information Gson maps under "information"; copyWithNewId clones it with a
 * replaced id.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialRFID(
    @SerializedName("information")
    val information: CredentialRFIDInformation
) : Credential() {
    override fun copyWithNewId(newId: String): CredentialRFID =
        CredentialRFID(information).also {
            // The inherited id, configuration and uid are outside the constructor, so each is
            // copied or replaced here.
            it.id = newId
            it.configuration = this.configuration
            it.uid = this.uid
        }
}
