/*
 * Credential kinds mapped to their JSON strings, so Gson reads "Card" as CARD and writes it back.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class CredentialIdentifierType {
    @SerializedName("Code")
    CODE,

    @SerializedName("Card")
    CARD,

    @SerializedName("Mobile")
    MOBILE,

    @SerializedName("AccessCodeOnDemand")
    ACCESS_CODE_ON_DEMAND
}
