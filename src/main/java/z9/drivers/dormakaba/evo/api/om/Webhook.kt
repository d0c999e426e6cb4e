/*
 * Gson record of a webhook: its id and callback URL, both nullable.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class Webhook(
    @SerializedName("webhookId")
    val webhookId: String? = null,
    @SerializedName("callbackUrl")
    val callbackUrl: String? = null,
)
