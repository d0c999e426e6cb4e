/*
 * Gson model carrying a credential's code; toString prints asterisks so logs never show it.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialCodeInformation(
    @SerializedName("code")
    val code: String
) {
    override fun toString(): String {
        return "CredentialCodeInformation(code=******)"
    }
}
