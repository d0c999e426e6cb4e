/*
 * Summarises one credential's access status from JSON. credentialId has no default and is non-null
 * in Kotlin, while type and status may be null.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialAccessSummary(
    @SerializedName("credentialId") val credentialId: String,
    @SerializedName("credentialType") val credentialType: CredentialIdentifierType? = null,
    @SerializedName("status") val status: String? = null,
)
