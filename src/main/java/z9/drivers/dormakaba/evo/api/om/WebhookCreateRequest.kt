/*
 * Gson body that registers a webhook with a required callback URL and callback API key.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class WebhookCreateRequest(
    @SerializedName("callbackUrl")
    val callbackUrl: String,
    @SerializedName("callbackApiKey")
    val callbackApiKey: String,
)
