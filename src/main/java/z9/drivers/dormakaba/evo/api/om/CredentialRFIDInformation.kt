/*
 * Gson model holding an RFID credential's number, read from rfidNumber.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialRFIDInformation(
    @SerializedName("rfidNumber")
    val rfidNumber: String
)
