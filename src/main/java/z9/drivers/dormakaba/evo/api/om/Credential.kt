/*
 * Models a credential whose id, configuration and uid are mutable and bound by Gson to the JSON
 * keys named in @SerializedName.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

open class Credential(
    @SerializedName("id") var id: String? = null,
    @SerializedName("configuration") var configuration: CredentialConfiguration? = null,
    @SerializedName("uid") var uid: String? = null
) {

    /**
     * Returns a plain Credential that shares this object's configuration reference. A subclass
     * that must keep its own type therefore needs to override this.
     */
    open fun copyWithNewId(newId: String): Credential {
        return Credential(
            id = newId,
            configuration = configuration,
            uid = uid
        )
    }

    override fun toString(): String {
        return "Credential(id=$id, configuration=$configuration, uid=$uid)"
    }
}
