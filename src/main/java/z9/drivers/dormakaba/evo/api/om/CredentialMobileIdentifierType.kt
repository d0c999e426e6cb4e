/*
 * Kinds of mobile identifier, mapped to the lowercase JSON strings phone, email and custom.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class CredentialMobileIdentifierType {
    @SerializedName("phone")
    PHONE,

    @SerializedName("email")
    EMAIL,

    @SerializedName("custom")
    CUSTOM
}
