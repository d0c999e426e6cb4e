package z9.drivers.dormakaba.evo.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialSummary
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.Site
import z9.drivers.dormakaba.evo.api.om.User
import z9.webserver.HttpStatusCodeException

class DormakabaEvoApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val baseOauthUrl: String,
    val logPrefix: String = "",
) {
    companion object {
        const val MAX_PAGE_SIZE = 200

        /**
         * Non-standard HTTP status code 423 - Locked.
         */
        const val HTTP_LOCKED = 423

        /**
         * Matches the values of the JSON fields that contain sensitive information we wish
         * to redact from logs (i.e. credential numbers) as well as other 3rd party secrets (i.e. OAuth2 tokens)
         */
        private val REDACTED_JSON_FIELDS = Regex("\"(code|identifier|email|callbackApiKey|verificationToken|access_token)\"\\s*:\\s*\"[^\"]*\"")

        /**
         * @return a copy of the given [json] string, with the values of the sensitive JSON fields replaced by asterisks
         */
        fun redactForLog(json: String) =
            REDACTED_JSON_FIELDS.replace(json) {
                val name = it.groupValues[1]
                """"$name":"******""""
            }
    }

    private val gson = DormakabaEvoJson.buildGson()
    @Volatile
    private var apiKey: String? = null
    @Volatile
    private var tenantId: String? = null
    @Volatile
    private var accessToken: String? = null
    @Volatile
    var accessTokenExpiresAtMillis: Long? = null
        private set

    /**
     * Minimum start-to-start interval (in milliseconds) between each API request.
     */
    var rateLimitIntervalMs: Long = 300
    private var lastRequestTimeMs = 0L
    private val rateLimitLock = Any()

    private fun enforceRateLimit() {
        synchronized(rateLimitLock) {
            val now = System.currentTimeMillis()
            val elapsed = now - lastRequestTimeMs
            if (elapsed < rateLimitIntervalMs) {
                val sleepTime = rateLimitIntervalMs - elapsed
                if (logger.isTraceEnabled) {
                    logger.trace(logPrefix + "enforceRateLimit: sleeping ${sleepTime}ms")
                }
                Thread.sleep(sleepTime)
            }
            lastRequestTimeMs = System.currentTimeMillis()
        }
    }

    /**
     * Obtains an OAuth2 access token using the client credentials grant.
     */
    fun authenticate(apiKey: String, tenantId: String, clientId: String, clientSecret: String) {
        val clientSecretCensored = "********"
        enforceRateLimit()
        val authenticateResult = runBlocking {
            val urlString = "$baseOauthUrl/oauth2/token?grant_type=client_credentials"
            val r = try {
                client.post(urlString) {
                    header("X-Api-Key", apiKey)
                    contentType(ContentType.Application.FormUrlEncoded)
                    setBody(FormDataContent(Parameters.build {
                        append("client_id", clientId)
                        append("client_secret", clientSecret)
                    }))
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke " + urlString + ": " + e)
                throw DormakabaEvoApiInvocationException(e)
            }
            if (r.status.value != 200) {
                val responseBody: String = r.body()
                logErrors("POST", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val responseBody: String = r.body()
            try {
                JSONObject(responseBody)
            } catch (e: JSONException) {
                logger.warn(logPrefix + "authenticate: offending JSON: " + redactForLog(responseBody))
                throw e
            }
        }
        val access_token_censored = "********"
        val authenticateResultCensored = Regex("access_token\":\"[^\"]+")
            .replace(authenticateResult.toString(), "access_token\":\"" + access_token_censored)
        logger.info(logPrefix + "authenticate: " + authenticateResultCensored)
        val access_token = authenticateResult.getString("access_token")
        val token_type = authenticateResult.getString("token_type")
        val expires_in = authenticateResult.getInt("expires_in")
        logger.info(logPrefix + "authenticate: access_token: " + access_token_censored + " token_type: " + token_type + " expires_in: " + expires_in)
        this.apiKey = apiKey
        this.tenantId = tenantId
        accessToken = access_token
        // Treat the token as expired once 90% of its lifetime has passed
        val ninetyPercentOfExpiresIn = (expires_in * 0.9).toLong()
        accessTokenExpiresAtMillis = System.currentTimeMillis() + ninetyPercentOfExpiresIn * 1000
    }

    private val resourceForSite = ResourceMetadata<Site>("sites", Site::class.java, DormakabaEvoApiResourceForSiteClosure().type, "sites")
    fun getAllSite() = getAll(resourceForSite)
    fun getSite(id: String) = get(resourceForSite, id)
    fun createSite(o: Site): String {
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForSite, o)
    }

    fun updateSite(id: String, o: Site): Site {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForSite, id, o)
    }

    fun deleteSite(id: String) = delete(resourceForSite, id)

    private val resourceForAccessDevice = ResourceMetadata<AccessDevice>("accessDevices", AccessDevice::class.java, DormakabaEvoApiResourceForAccessDeviceClosure().type, "devices")
    private val resourceForAccessDeviceSummary = ResourceMetadata<AccessDeviceSummary>("accessDevices", AccessDeviceSummary::class.java, DormakabaEvoApiResourceForAccessDeviceSummaryClosure().type, "devices")
    fun getAllAccessDeviceSummary() = getAll(resourceForAccessDeviceSummary)
    fun getAccessDevice(id: String) = get(resourceForAccessDevice, id)
    fun createAccessDevice(o: AccessDevice) = create(resourceForAccessDevice, o)

    private val resourceForCredential = ResourceMetadata<Credential>("credentials", Credential::class.java, DormakabaEvoApiResourceForCredentialClosure().type, "credentials")
    private val resourceForCredentialSummary = ResourceMetadata<CredentialSummary>("credentials", CredentialSummary::class.java, DormakabaEvoApiResourceForCredentialSummaryClosure().type, "credentials")
    private val resourceForEvent = ResourceMetadata<Event>("events", Event::class.java, DormakabaEvoApiResourceForEventClosure().type, "events")
    private val resourceForUser = ResourceMetadata<User>("users", User::class.java, DormakabaEvoApiResourceForUserClosure().type, "items")

    private val WITH_PAGINATION = true
}
