/*
 * Wraps a cloud access-control REST API: authenticate obtains an OAuth2 token, and the remaining
 * methods read and change sites, access devices, credentials, permissions, events, users and
 * webhooks under baseUrl/v0. Every request first passes enforceRateLimit, then runs a Ktor call
 * inside runBlocking. Apart from the token request, each call sends the X-Api-Key, X-Tenant-Id and
 * bearer headers stored by authenticate, so authenticate must succeed before other calls carry a
 * valid token. Generic helpers (getAll, getPage, get, create, update, delete, getSingle) are
 * driven by ResourceMetadata, while endpoints with other shapes build their own requests.
 * Transport failures become DormakabaEvoApiInvocationException, and unwanted statuses are logged
 * with redacted bodies and thrown as HttpStatusCodeException; a 404 from get or getSingle yields
 * null, and from delete counts as done.
 */
package z9.drivers.dormakaba.evo.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.contentType
import java.lang.reflect.Type
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialAccessSummary
import z9.drivers.dormakaba.evo.api.om.CredentialPermissionsResponse
import z9.drivers.dormakaba.evo.api.om.CredentialSummary
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.ListResult
import z9.drivers.dormakaba.evo.api.om.Permission
import z9.drivers.dormakaba.evo.api.om.PermissionWithAccessDeviceId
import z9.drivers.dormakaba.evo.api.om.PermissionWithCredentialSummary
import z9.drivers.dormakaba.evo.api.om.Site
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.drivers.dormakaba.evo.api.om.User
import z9.drivers.dormakaba.evo.api.om.UserInviteRequest
import z9.drivers.dormakaba.evo.api.om.UserPermissionsResponse
import z9.drivers.dormakaba.evo.api.om.UserSitesRequest
import z9.drivers.dormakaba.evo.api.om.Webhook
import z9.drivers.dormakaba.evo.api.om.WebhookCreateRequest
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException

/**
 * client carries every request; baseUrl is the root to which /v0/... paths are appended,
 * baseOauthUrl the root of the token endpoint, and logPrefix is prepended to log messages.
 */
class DormakabaEvoApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val baseOauthUrl: String,
    val logPrefix: String = "",
) {
    companion object {
        /**
         * The page size getAll always requests, and the largest of the four sizes getPage accepts.
         */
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
                // groupValues[1] is the captured field name, and the whole match is rebuilt with
                // no spaces around the colon, so "email" : "x" becomes "email":"******". Only
                // string values match; a numeric value such as "code": 5 is left as it is.
                val name = it.groupValues[1]
                """"$name":"******""""
            }
    }

    /**
     * Gson configured by DormakabaEvoJson, used for request bodies and typed responses; the token
     * response is parsed with JSONObject instead.
     */
    private val gson = DormakabaEvoJson.buildGson()
    @Volatile
    private var apiKey: String? = null
    @Volatile
    private var tenantId: String? = null
    /**
     * Bearer token from the last successful authenticate; it stays unchanged if authenticate
     * throws, because it is assigned only after the whole response has parsed.
     */
    @Volatile
    private var accessToken: String? = null
    /**
     * Wall-clock time in milliseconds after which the token counts as stale; it is null until
     * authenticate first succeeds, and only authenticate sets it.
     */
    @Volatile
    var accessTokenExpiresAtMillis: Long? = null
        private set

    /**
     * Minimum start-to-start interval (in milliseconds) between each API request.
     */
    var rateLimitIntervalMs: Long = 300
    /**
     * Start time of the most recently admitted request; it is read and written only while
     * rateLimitLock is held.
     */
    private var lastRequestTimeMs = 0L
    private val rateLimitLock = Any()

    /**
     * Blocks until at least rateLimitIntervalMs has passed since the previous request started,
     * then records the new start. With the default 300 ms, a call at t=1100 that follows one
     * admitted at t=1000 sleeps 200 ms. Because the sleep happens inside the lock, concurrent
     * callers are admitted one at a time, each spaced from the last. Only starts are spaced; how
     * long a request runs does not count.
     */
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
            // The clock is read again after sleeping, so the recorded start is the real admission
            // time and not the reading taken before the sleep.
            lastRequestTimeMs = System.currentTimeMillis()
        }
    }

    /**
     * Obtains an OAuth2 access token using the client credentials grant.
     */
    fun authenticate(apiKey: String, tenantId: String, clientId: String, clientSecret: String) {
        // The token request also counts against the rate limit.
        enforceRateLimit()
        // runBlocking yields the parsed JSONObject of the token response; any failure inside it
        // propagates before any stored state changes.
        val authenticateResult = runBlocking {
            // grant_type goes in the query string, while client_id and client_secret go in the
            // form body; the API key header is sent on this request too.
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
                // Transport failures surface as DormakabaEvoApiInvocationException, which is
                // distinct from the HttpStatusCodeException thrown for an unwanted status.
                logger.info(logPrefix + "Unable to invoke " + urlString + ": " + e)
                throw DormakabaEvoApiInvocationException(e)
            }
            // Only 200 is accepted; logErrors logs the error body after passing it through
            // redactForLog.
            if (r.status.value != 200) {
                val responseBody: String = r.body()
                logErrors("POST", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val responseBody: String = r.body()
            try {
                // Parsing inside the block lets the body be logged in redacted form before the
                // JSONException is rethrown.
                JSONObject(responseBody)
            } catch (e: JSONException) {
                logger.warn(logPrefix + "authenticate: offending JSON: " + redactForLog(responseBody))
                throw e
            }
        }
        val access_token_censored = "********"
        // JSONObject.toString emits compact JSON with no space after the colon, so this pattern
        // finds the token value and masks it before the result is logged.
        val authenticateResultCensored = Regex("access_token\":\"[^\"]+")
            .replace(authenticateResult.toString(), "access_token\":\"" + access_token_censored)
        logger.info(logPrefix + "authenticate: " + authenticateResultCensored)
        // getString and getInt throw JSONException when a field is missing, so a response lacking
        // access_token, token_type or expires_in leaves the stored credentials untouched.
        val access_token = authenticateResult.getString("access_token")
        val token_type = authenticateResult.getString("token_type")
        val expires_in = authenticateResult.getInt("expires_in")
        logger.info(logPrefix + "authenticate: access_token: " + access_token_censored + " token_type: " + token_type + " expires_in: " + expires_in)
        // State changes only after every field has parsed; requests made from here on send these
        // headers.
        this.apiKey = apiKey
        this.tenantId = tenantId
        accessToken = access_token
        // Treat the token as expired once 90% of its lifetime has passed
        val ninetyPercentOfExpiresIn = (expires_in * 0.9).toLong()
        accessTokenExpiresAtMillis = System.currentTimeMillis() + ninetyPercentOfExpiresIn * 1000
    }

    /**
     * Site list responses hold their items under "sites"; the list type comes from a closure class
     * and is used only by getPage to deserialize that array.
     */
    private val resourceForSite = ResourceMetadata<Site>("sites", Site::class.java, DormakabaEvoApiResourceForSiteClosure().type, "sites")
    fun getAllSite() = getAll(resourceForSite)
    fun getSite(id: String) = get(resourceForSite, id)
    fun createSite(o: Site): String {
        // A create request must not carry an id; the new id comes back from create, taken from the
        // Location header or the response body.
        if (o.id != null) throw IllegalArgumentException("id must be null to create")
        return create(resourceForSite, o)
    }

    /**
     * The id travels in the URL path; a body carrying its own id is rejected with
     * IllegalArgumentException before any request is made.
     */
    fun updateSite(id: String, o: Site): Site {
        if (o.id != null) throw IllegalArgumentException("id must be null to update")
        return update(resourceForSite, id, o)
    }

    /**
     * A 404 is treated as already deleted; apart from that, only 204 counts as success.
     */
    fun deleteSite(id: String) = delete(resourceForSite, id)

    /**
     * Both device metadata share the accessDevices path and the "devices" list key; the summary
     * form is used for listing, the full form for single-item get, create and delete.
     */
    private val resourceForAccessDevice = ResourceMetadata<AccessDevice>("accessDevices", AccessDevice::class.java, DormakabaEvoApiResourceForAccessDeviceClosure().type, "devices")
    private val resourceForAccessDeviceSummary = ResourceMetadata<AccessDeviceSummary>("accessDevices", AccessDeviceSummary::class.java, DormakabaEvoApiResourceForAccessDeviceSummaryClosure().type, "devices")
    fun getAllAccessDeviceSummary() = getAll(resourceForAccessDeviceSummary)
    fun getAccessDevice(id: String) = get(resourceForAccessDevice, id)
    /**
     * Unlike createSite, no id check is made here before posting.
     */
    fun createAccessDevice(o: AccessDevice) = create(resourceForAccessDevice, o)

    /**
     * Credential and credential summary share a path, as the device pair does; summaries are
     * listed, and full credentials are fetched one at a time.
     */
    private val resourceForCredential = ResourceMetadata<Credential>("credentials", Credential::class.java, DormakabaEvoApiResourceForCredentialClosure().type, "credentials")
    private val resourceForCredentialSummary = ResourceMetadata<CredentialSummary>("credentials", CredentialSummary::class.java, DormakabaEvoApiResourceForCredentialSummaryClosure().type, "credentials")
    private val resourceForEvent = ResourceMetadata<Event>("events", Event::class.java, DormakabaEvoApiResourceForEventClosure().type, "events")
    /**
     * User lists are read from the generic "items" key rather than a key named after the resource.
     */
    private val resourceForUser = ResourceMetadata<User>("users", User::class.java, DormakabaEvoApiResourceForUserClosure().type, "items")

    /**
     * When false, getAll stops after one page and getPage sends no pageSize or next parameters.
     */
    private val WITH_PAGINATION = true

  /**********************************************************************
   *  Access Devices
   **********************************************************************/

    /**
     * Updates an access device by id (HTTP PUT {@code /v0/accessDevices/{id}}),
     * sending the request serialized as JSON.
     */
    fun updateAccessDevice(id: String, request: UpdateAccessDeviceRequest) {

        // Serialized with the shared gson, so any naming or null rules set by DormakabaEvoJson
        // apply to the PUT body.
        val requestBody = gson.toJson(request)
        updateAccessDeviceJson(id, requestBody)
    }

    /**
     * Updates an access device by id with a raw JSON body
     *
     */
    fun updateAccessDeviceJson(id: String, requestBody: String) {

        logger.info("${logPrefix}updateAccessDevice($id): requestBody: $requestBody")

        enforceRateLimit()

        // This endpoint is called directly rather than through update(), and its response is not
        // deserialized: only the 202 status is checked.
        val urlString = "$baseUrl/v0/accessDevices/$id"
        runBlocking {
            // Send the update; a 202 is the success path.
            val response: HttpResponse
            try {
                // The headers read the volatile fields at send time, so a token stored by another
                // thread is used by the next request.
                response = client.request {
                    method = HttpMethod.Put
                    url(urlString)
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            // Any status other than 202 is reported as a failure.
            if (response.status.value != 202) {
                val responseBody = response.body<String>()
                logErrors("PUT", urlString, requestBody, response, responseBody)
                throw HttpStatusCodeException(
                    response.status.value,
                    response.status.description,
                    responseBody
                )
            }
        }
    }

    fun deleteAccessDevice(id: String) = delete(resourceForAccessDevice, id)


  /**********************************************************************
   *  CredentialSummary
   **********************************************************************/

    fun getAllCredentialSummary(): ArrayList<CredentialSummary> {

        // Fetches every page of summaries through getAll, MAX_PAGE_SIZE at a time.
        return getAll(resourceForCredentialSummary)
    }


  /**********************************************************************
   *  Credential
   **********************************************************************/

    fun getCredential(id: String) = get(resourceForCredential, id)

    fun createCredential(o: Credential): String {

        // create throws DormakabaEvoAlreadyExistsException on a 403 "already existing" answer, so
        // this log line is reached only on success.
        val result = create(resourceForCredential, o)

        logger.info("${logPrefix}createCredential: created credential $o, id=$result")

        return result
    }

    fun deleteCredential(id: String) = delete(resourceForCredential, id)


  /**********************************************************************
   *  CredentialAccess
   **********************************************************************/

    private fun buildResourceForCredentialAccess(deviceId: String): ResourceMetadata<CredentialAccessSummary> {

        // A new metadata is built on each call because the device id is part of the path; the list
        // response holds its items under "credentials".
        return ResourceMetadata("accessDevices/$deviceId/credentials", CredentialAccessSummary::class.java, DormakabaEvoApiBuildResourceForCredentialAccessClosure().type, "credentials")
    }

    fun getAllCredentialAccessForAccessDevice(deviceId: String): ArrayList<CredentialAccessSummary> {

        return getAll(buildResourceForCredentialAccess(deviceId))
    }


  /**********************************************************************
   *  AccessDeviceSummary in Site
   **********************************************************************/

    private fun buildResourceForAccessDeviceSummaryInSite(siteId: String): ResourceMetadata<AccessDeviceSummary> {

        // Lists the devices nested under one site; the response keys its array "devices", as the
        // top-level device list does.
        return ResourceMetadata("sites/$siteId/accessDevices", AccessDeviceSummary::class.java, DormakabaEvoApiBuildResourceForAccessDeviceSummaryInSiteClosure().type, "devices")
    }

    fun getAllAccessDeviceSummaryInSite(siteId: String): ArrayList<AccessDeviceSummary> {

        return getAll(buildResourceForAccessDeviceSummaryInSite(siteId))
    }


  /**********************************************************************
   *  Permission
   **********************************************************************/

    private fun buildResourceForPermission(deviceId: String): ResourceMetadata<Permission> {

        // listName is null because these permission metadata are passed only to get, update and
        // delete, none of which read it; the credential id becomes the last path segment.
        return ResourceMetadata("accessDevices/$deviceId/credentials", Permission::class.java, DormakabaEvoApiBuildResourceForPermissionClosure().type, null)
    }

    private fun buildResourceForPermissionWithCredentialSummary(deviceId: String): ResourceMetadata<PermissionWithCredentialSummary> {

        return ResourceMetadata("accessDevices/$deviceId/credentials", PermissionWithCredentialSummary::class.java, DormakabaEvoApiBuildResourceForPermissionWithCredentialSummaryClosure().type, null)
    }

    fun getPermissionWithCredentialSummary(deviceId: String, credentialId: String): PermissionWithCredentialSummary? {

        // Returns null when the request for this device and credential pair answers 404.
        return get(buildResourceForPermissionWithCredentialSummary(deviceId), credentialId)
    }

    fun updatePermission(deviceId: String, credentialId: String, o: Permission): Permission {

        // PUT to accessDevices/{deviceId}/credentials/{credentialId}; success requires 202, and
        // the response body is parsed as a Permission.
        return update(buildResourceForPermission(deviceId), credentialId, o)
    }

    fun deletePermission(deviceId: String, credentialId: String) {

        // Deletes accessDevices/{deviceId}/credentials/{credentialId}; a 404 is treated as already
        // removed.
        return delete(buildResourceForPermission(deviceId), credentialId)
    }

    /**
     * Get a credential together with all of its permissions.
     * Combines getCredential with getPermissions.
     */
    fun getCredentialWithPermissions(id: String): CredentialWithPermissions? {

        // Makes two requests: a 404 on the credential returns null before the permissions call is
        // made.
        val credential = getCredential(id) ?: return null

        // credential.id!! throws NullPointerException if the fetched credential has no id; the
        // second call uses the id from the response, not the argument.
        val permissions = getPermissions(credential.id!!) ?: return null

        return CredentialWithPermissions(credential, permissions)
    }

    /**
     * Queries the API endpoint GET /credentials/{id}/accessDevices
     *
     * Knowing the credential id of a credential, get the permissions.
     *
     * @param credentialId the credential id
     * @return returns a list of the credential's permissions, or null if none was returned
     */
    fun getPermissions(credentialId: String): List<PermissionWithAccessDeviceId>? {

        // getSingle returns null on 404, and this method passes that on as null rather than as an
        // empty list.
        val response = getSingle(
            "credentials/${credentialId}/accessDevices",
            CredentialPermissionsResponse::class.java
        )
            ?: return null
        // A response without a devices array yields an empty list, so a null result means only
        // that the endpoint answered 404.
        val devices = response.devices ?: emptyList()
        // Each device entry becomes a pair of its deviceId and the Permission built by
        // toPermission.
        return devices.map { device ->
            PermissionWithAccessDeviceId(device.deviceId, device.toPermission())
        }
    }


    /**********************************************************************
     *  Event
     **********************************************************************/

    fun getAllEvent(filter: String): ArrayList<Event> {

        // filter is URL-encoded and sent as $filter on every page request.
        return getAll(resourceForEvent, filter)
    }

    fun getPageEvent(pageSize: Int, next: String?, filter: String): ListResult<Event> {

        // Reads one page only. pageSize must be 25, 50, 100 or 200, or getPage throws
        // IllegalArgumentException; pass the returned next back in to continue.
        return getPage<Event>(resourceForEvent, pageSize, next, filter)
    }

    fun remoteOpen(deviceId: String) {
        // The fixed command body; the device id appears only in the URL.
        val requestBody = """{"command": "open"}"""
        logger.info("${logPrefix}remoteOpen($deviceId)")
        enforceRateLimit()

        runBlocking {
            val urlString = "$baseUrl/v0/accessDevices/$deviceId/commands"
            val response = try {
                // POSTs to accessDevices/{deviceId}/commands; only a 200 answer counts as success
                // below.
                client.post {
                    url(urlString)
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            if (response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("POST", urlString, requestBody, response, responseBody)
                throw HttpStatusCodeException(
                    response.status.value, response.status.description, responseBody
                )
            }
            logger.info("${logPrefix}remoteOpen($deviceId): success")
        }
    }

    fun getAllUser(): ArrayList<User> {
        return getAll(resourceForUser)
    }

    fun getUser(id: String): User? {
        return get(resourceForUser, id)
    }

    /**
     * Sends a [UserInviteRequest] as a POST to `/v0/users/invite`. Returns the new id, taken from the
     * `Location` header, or else from the response body. A 403 answer throws
     * [DormakabaEvoAlreadyExistsException] carrying the id from the `Location` header, if any.
     */
    fun inviteUser(o: UserInviteRequest): String? {
        val requestBody = gson.toJson(o)
        logger.info("${logPrefix}inviteUser")
        enforceRateLimit()

        return runBlocking {
            val urlString = "$baseUrl/v0/users/invite"
            val response = try {
                client.post {
                    url(urlString)
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            // The body is read before the status checks because both the 403 exception and the
            // error path need it.
            val responseBody = response.body<String>()
            // Unlike create(), any 403 here is taken as an existing user, and the body text is not
            // checked.
            if (response.status.value == 403) {
                // A Location ending in /users/u7 yields u7; a missing header or a blank trailing
                // segment gives null.
                val existingId = response.headers["Location"]
                    ?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                logger.info("${logPrefix}inviteUser: 403, existingId=$existingId")
                throw DormakabaEvoAlreadyExistsException(existingId, responseBody)
            }
            // Both 201 and 200 count as success.
            if (response.status.value != 201 && response.status.value != 200) {
                logErrors("POST", urlString, requestBody, response, responseBody)
                throw HttpStatusCodeException(
                    response.status.value, response.status.description, responseBody
                )
            }

            // The Location header wins over the body; if neither yields an id, the method returns
            // null rather than throwing.
            val id = response.headers["Location"]?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                ?: idFromBody(responseBody)
            logger.info(
                "${logPrefix}inviteUser: ${response.status.value}, id=$id, response headers: ${
                    response.headers.names()
                }"
            )
            id
        }
    }

    /**
     * Deletes the user with the given id.
     */
    fun deleteUser(id: String) {
        delete(resourceForUser, id)
    }

    /**
     * Returns null on 404; an answer without permissions or sites gives an empty list.
     */
    fun getUserSites(id: String): List<String>? =
        getSingle("users/$id/permissions", UserPermissionsResponse::class.java)
            ?.let { it.permissions?.sites ?: listOf() }

    fun addUserSites(id: String, siteIds: List<String>) {
        // POST adds the listed sites; 200, 201 and 204 all count as success.
        sendUserSites(HttpMethod.Post, id, siteIds, setOf(200, 201, 204))
    }

    fun removeUserSites(id: String, siteIds: List<String>) {
        // DELETE with a JSON body removes the listed sites; here 201 is not accepted.
        sendUserSites(HttpMethod.Delete, id, siteIds, setOf(200, 204))
    }

    // Any status outside okStatuses is logged and thrown as an HttpStatusCodeException.
    private fun sendUserSites(
        method: HttpMethod,
        userId: String,
        siteIds: List<String>,
        okStatuses: Set<Int>,
    ) {
        val path = "users/$userId/permissions"
        // Adding and removing send the same body shape: the site ids wrapped in UserSitesRequest.
        val requestBody = gson.toJson(UserSitesRequest(siteIds))
        logger.info("$logPrefix${method.value} $path: requestBody: $requestBody")
        enforceRateLimit()
        runBlocking {
            val urlString = "$baseUrl/v0/$path"
            val r = try {
                // Passing the method explicitly lets this one helper send both POST and DELETE
                // with a body.
                client.request(urlString) {
                    this.method = method
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            if (!okStatuses.contains(r.status.value)) {
                val responseBody = r.body<String>()
                logErrors(method.value, urlString, requestBody, r, responseBody)
                throw HttpStatusCodeException(
                    r.status.value,
                    r.status.description,
                    responseBody,
                )
            }
        }
    }

    fun createWebhook(callbackUrl: String, callbackApiKey: String): String {

        val requestBody = gson.toJson(WebhookCreateRequest(callbackUrl, callbackApiKey))

        // The callback API key is a secret; never log its value.
        logger.info("${logPrefix}createWebhook($callbackUrl, callbackApiKey=********)")

        enforceRateLimit()

        return runBlocking {

            val url = "$baseUrl/v0/webhooks"

            val r: HttpResponse = try {
                client.post(url) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $url: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            // Both 200 and 201 count as success.
            if (r.status.value != 200 && r.status.value != 201) {
                val body = r.body<String>()
                logErrors("POST", url, requestBody, r, body)
                throw HttpStatusCodeException(r.status.value, r.status.description, body)
            }

            // The id is the trailing segment of the Location header; without one, it is taken
            // from the response body.
            val id = r.headers["Location"]
                ?.substringAfterLast('/')
                ?.takeIf { it.isNotBlank() }
                ?: idFromBody(r.body<String>())
                ?: throw DormakabaEvoApiInvocationException(Exception("no webhook id in the response to POST $url"))

            logger.info("${logPrefix}createWebhook: created webhook $id")
            id
        }
    }

    /**
     * Lists the registered webhooks. The response may be a bare array or an object
     * holding an "items" or "webhooks" array; an empty list is returned when no
     * webhook list is recognized.
     */
    fun listWebhooks(): List<Webhook> {
        logger.info("${logPrefix}listWebhooks()")
        enforceRateLimit()
        val urlString = "$baseUrl/v0/webhooks"
        val jsonBody = runBlocking {
            val response = try {
                client.get(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer ${accessToken}")
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            // The body is read before the status check so that logErrors and the exception can
            // include it.
            val body = response.body<String>()
            if (response.status.value != 200) {
                logErrors("GET", urlString, null, response, body)
                throw HttpStatusCodeException(response.status.value, response.status.description, body)
            }
            body
        }
        // A body that starts with "[" after leading whitespace is taken as the list itself; any
        // other body must be a JSON object.
        val listJson: String? = if (jsonBody.trimStart().startsWith("[")) {
            jsonBody
        } else {
            try {
                val root = JSONObject(jsonBody)
                // "items" is tried before "webhooks"; if neither holds an array, listJson is null.
                root.optJSONArray("items")?.toString() ?: root.optJSONArray("webhooks")?.toString()
            } catch (e: JSONException) {
                logger.warn("${logPrefix}listWebhooks: response is not JSON: ${e.message}")
                null
            }
        }
        val webhooks = listJson?.let {
            // Null array entries are dropped; if gson cannot parse listJson, its exception
            // propagates out of this method.
            gson.fromJson<List<Webhook?>>(it, DormakabaEvoApiListWebhooksClosure().type)
                .filterNotNull()
        } ?: emptyList()
        // Logged only when a non-blank body held no recognized list, naming its top-level keys to
        // show the shape received; a blank body returns an empty list without a warning.
        if (listJson == null && jsonBody.isNotBlank()) {
            val shape = try {
                JSONObject(jsonBody).keySet().toString()
            } catch (e: JSONException) {
                "not a JSON object: ${e.message}"
            }
            logger.warn(
                "${logPrefix}listWebhooks: " +
                    "no webhook list recognized in the response; top-level fields: $shape"
            )
        }
        // For each webhook lacking an id, the field names of every item in the list are logged,
        // showing the keys the API actually used. listJson is non-null here, because webhooks is
        // empty whenever listJson is null.
        webhooks.filter { it.webhookId.isNullOrBlank() }.forEach {
            val fields = JSONArray(listJson).let { arr ->
                (0 until arr.length()).map { i -> arr.getJSONObject(i).keySet() }
            }
            logger.warn("${logPrefix}listWebhooks: webhook without webhookId; item fields: ${fields.distinct()}")
        }
        logger.info("${logPrefix}listWebhooks: found ${webhooks.size} webhooks")
        return webhooks
    }

    /**
     * Deletes a registered webhook. A 200 or 204 response counts as success.
     */
    fun deleteWebhook(webhookId: String) {
        logger.info("${logPrefix}deleteWebhook($webhookId)")
        enforceRateLimit()
        val urlString = "$baseUrl/v0/webhooks/$webhookId"
        runBlocking {
            val response = try {
                client.delete(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer ${accessToken}")
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            // Both 200 and 204 mean deleted; unlike delete(), a 404 is treated as an error here.
            if (response.status.value != 200 && response.status.value != 204) {
                val body = response.body<String>()
                logErrors("DELETE", urlString, null, response, body)
                throw HttpStatusCodeException(response.status.value, response.status.description, body)
            }
            logger.info("${logPrefix}deleteWebhook($webhookId): success")
        }
    }

    /**
     * Reads pages until the server returns no next token or a page shorter than pageSize. With
     * 200-item pages, 450 items take three requests of 200, 200 and 50 items; the short last page
     * ends the loop even if next is set.
     */
    private fun <T> getAll(resource: ResourceMetadata<T>, filter: String? = null): ArrayList<T> {
        val pageSize = MAX_PAGE_SIZE
        var next: String? = null
        val result = ArrayList<T>()
        do {
            val pageResult: ListResult<T> = getPage(resource, pageSize, next, filter)
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}getAll(${resource.resourceName}): next: ${pageResult.next}")
            }
            result.addAll(pageResult.items)
            next = pageResult.next
            if(!WITH_PAGINATION) {
                break
            }
        } while (next != null && (pageResult.items.size >= pageSize))
        return result
    }

    private fun <T> getPage(resourceMetadata: ResourceMetadata<T>, pageSize: Int, next: String?, filter: String?): ListResult<T> {
        // Only these four sizes are accepted; any other value throws IllegalArgumentException
        // before the rate limit or any request.
        require(pageSize == 25 || pageSize == 50 || pageSize == 100 || pageSize == MAX_PAGE_SIZE) { "invalid pageSize: $pageSize" }
        enforceRateLimit()
        return runBlocking {
            // next is an opaque token that is URL-encoded into the query; it is omitted for the
            // first page, which gives ?pageSize=200.
            var urlParams = if (WITH_PAGINATION) "?pageSize=$pageSize${if (next != null) "&next=${URLEncoder.encode(next, StandardCharsets.UTF_8.toString())}" else ""}" else ""
            // The filter is appended as &$filter=...; the backslash keeps Kotlin from reading
            // $filter as a string template.
            filter?.apply {
                val encodedFilter = URLEncoder.encode(this, StandardCharsets.UTF_8.toString())
                urlParams += "&\$filter=$encodedFilter"
            }
            val urlString = "$baseUrl/v0/${resourceMetadata.resourceName}${urlParams}"
            val r = try {
                client.get(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            if (r.status.value == 200) {
                val jsonBody: String = r.body()
                if (logger.isTraceEnabled) logger.trace("${logPrefix}getPage(${resourceMetadata.resourceName}): jsonBody: ${redactForLog(jsonBody)}")
                // The items are read from the key named by listName; a missing key throws
                // JSONException.
                val root = JSONObject(jsonBody)
                val itemsJsonArray = root.getJSONArray(resourceMetadata.listName)
                // This local next shadows the parameter: it is the token for the following page,
                // and null when the response has none.
                val next = if (root.has("next")) root.getString("next") else null
                val itemsJson = itemsJsonArray.toString()
                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}getPage(${resourceMetadata.resourceName}): itemsJson: ${redactForLog(itemsJson)}")
                    logger.trace("${logPrefix}getPage(${resourceMetadata.resourceName}): next: $next")
                }
                // The items array is serialized again and handed to gson with listType, so the
                // metadata decides the element class.
                ListResult(gson.fromJson<ArrayList<T>>(itemsJson, resourceMetadata.listType), next)
            } else {
                val responseBody: String = r.body()
                logErrors("GET", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
        }
    }

    private fun <T> get(resourceMetadata: ResourceMetadata<T>, id: String): T? {
        enforceRateLimit()
        return runBlocking {
            // With suffix null, as in every metadata built in this class, the URL is
            // .../v0/{resourceName}/{id}.
            val urlString = "$baseUrl/v0/${resourceMetadata.resourceName}/$id${if (resourceMetadata.suffix != null) "/" + resourceMetadata.suffix else ""}"
            val r = try {
                client.get(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            // A 404 means absent and returns null; a 200 is parsed into clazz; any other status is
            // logged and thrown.
            if (r.status.value == 404) {
                null
            } else if (r.status.value == 200) {
                val jsonBody: String = r.body()
                if (logger.isTraceEnabled) logger.trace("${logPrefix}get(${resourceMetadata.resourceName}/$id): jsonBody: ${redactForLog(jsonBody)}")
                try {
                    // A parse failure is logged with the redacted body, then rethrown unchanged.
                    gson.fromJson(jsonBody, resourceMetadata.clazz)
                } catch (e: Exception) {
                    logger.warn("${logPrefix}get(${resourceMetadata.resourceName}/$id): offending JSON: ${redactForLog(jsonBody)}")
                    throw e
                }
            } else {
                val responseBody: String = r.body()
                logErrors("GET", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
        }
    }

    /**
     * Logs at warn level: status, method and URL first, then the request and response bodies when
     * present, each passed through redactForLog.
     */
    private fun logErrors(httpMethod: String, urlString: String, requestBody: String?, r: HttpResponse, responseBody: String?) {
        logger.warn("${logPrefix}received status code ${r.status.value} invoking $httpMethod on $urlString")
        requestBody?.apply { logger.warn("${logPrefix}requestBody: ${redactForLog(requestBody)}") }
        responseBody?.apply { logger.warn("${logPrefix}responseBody: ${redactForLog(responseBody)}") }
    }

    /**
     * Serializes oContainer, POSTs it to the resource path and returns the new id. The type
     * parameter only selects the metadata; the body object can be of any type.
     */
    private fun <T : Any> create(
        resource: ResourceMetadata<T>,
        oContainer: Any?
    ): String {
        val requestBody = gson.toJson(oContainer)
        logger.info(logPrefix + "create(${resource.resourceName}): requestBody: ${redactForLog(requestBody)}")
        enforceRateLimit()
        return runBlocking {
            val urlString = "$baseUrl/v0/${resource.resourceName}"
            val r = try {
                client.post(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            // EvOLUTION answers an "already existing" conflict with 403 and this message.
            if (r.status.value == 403) {
                val responseBody = r.body<String>()
                // A 403 without that phrase falls through to the when below and is thrown as
                // HttpStatusCodeException.
                if (responseBody.contains("already existing")) {
                    // The id of the existing resource is taken from the Location header, if present.
                    val existingId: String? = r.headers[HttpHeaders.Location]
                        ?.substringAfterLast('/')
                        ?.takeIf { it.isNotBlank() }
                    logger.info(
                        logPrefix + "create(${resource.resourceName}): already existing" +
                            ", existingId=$existingId" +
                            ", response headers: ${r.headers.entries().map { "${it.key}=${it.value}" }}"
                    )
                    throw DormakabaEvoAlreadyExistsException(existingId, responseBody)
                }
            }
            // 200 and 201 succeed. A Location ending in /v0/sites/s1 gives s1; without the header,
            // idFromBody is tried, and if it also finds nothing, an invocation exception is
            // thrown.
            when (r.status.value) {
                HttpStatusCode.Created.value,
                HttpStatusCode.OK.value -> {
                    r.headers[HttpHeaders.Location]?.let {
                        it.substringAfterLast('/')
                    } ?:
                    // Without a Location header, the id is read from the response body.
                    idFromBody(r.body<String>()) ?: throw DormakabaEvoApiInvocationException(
                        Exception("no Location header and no id in the ${r.status.value} response to POST $urlString")
                    )
                }
                else -> {
                    val responseBody = r.body<String>()
                    logErrors("POST", urlString, requestBody, r, responseBody)
                    throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
                }
            }
        }
    }

    // Picks the id out of a JSON object response body,
    // or null when the body is not a JSON object carrying one.
    private fun idFromBody(body: String): String? = try {
        // Keys are tried in the order id, credentialId, webhookId, and blank values are skipped,
        // so {"id":"","webhookId":"w1"} gives w1. A body that is not a JSON object, such as an
        // array or plain text, gives null.
        val json = JSONObject(body)
        listOf("id", "credentialId", "webhookId").firstNotNullOfOrNull { key ->
            json.optString(key, "").takeIf { it.isNotBlank() }
        }
    } catch (e: JSONException) {
        if (logger.isDebugEnabled) logger.debug(logPrefix + "idFromBody: not a JSON object: $e")
        null
    }

    /**
     * GETs any path under /v0 and deserializes the whole body into clazz, for endpoints that
     * answer with one object rather than a paged list. A 404 gives null; any other non-200 status
     * is logged and thrown.
     */
    private fun <T>getSingle(path: String, clazz: Class<T>): T? {
        // Enforce the rate limit and then issue the actual request
        enforceRateLimit()

        return runBlocking {
            val urlString = "$baseUrl/v0/$path"
            val response: HttpResponse
            try {
                response =
                    client.get(urlString) {
                        // Set the headers
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer ${accessToken}")
                    }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            // If we were unable to find the specified resource, return null
            if (response.status.value == 404) {
                return@runBlocking null
            }

            // Grab the response JSON body (if any)
            val responseBody = response.body<String>()

            // Did this operation succeed?
            if (response.status.value != 200) {
                // Log what is going wrong
                logErrors("GET", urlString, null, response, responseBody)

                // Throw an exception that includes the status code
                throw HttpStatusCodeException(
                    response.status.value,
                    response.status.description,
                    responseBody
                )
            }

            // Deserialize and return
            gson.fromJson(responseBody, clazz)
        }
    }

    /**
     * PUTs oContainer to {resourceName}/{id}, plus the suffix if one is set. Only 202 counts as
     * success, and the 202 body is parsed into clazz and returned.
     */
    private fun <T>update(resource: ResourceMetadata<T>, id: String, oContainer: Any?): T {
        // Log
        val requestBody = gson.toJson(oContainer)
        logger.info("$logPrefix" +
                "update(${resource.resourceName}/$id): requestBody: ${redactForLog(requestBody)}")

        // Enforce the rate limit and then issue the actual request
        enforceRateLimit()

        return runBlocking {
            val urlString = "$baseUrl/v0/${resource.resourceName}/$id" +
                    (if (resource.suffix != null) { "/${resource.suffix}" } else { "" })
            val response: HttpResponse
            try {
                response =
                    client.put(urlString) {
                        // Set the headers
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer ${accessToken}")
                        // Set the Content-Type header
                        contentType(ContentType.Application.Json)

                        // Set the request body
                        setBody(requestBody)
                    }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            // Did this operation succeed?
            if (response.status.value != 202) {
                // Grab the response JSON body (if any)
                val responseBody = response.body<String>()

                // Log what is going wrong
                logErrors("PUT", urlString, requestBody, response, responseBody)

                // Throw an exception that includes the status code
                throw HttpStatusCodeException(
                    response.status.value,
                    response.status.description,
                    responseBody
                )
            }

            // Grab the response JSON body
            val responseJsonBody = response.body<String>()

            // Convert JSON into an instance of the resource class
            try {
                // Deserialize and return
                gson.fromJson(responseJsonBody, resource.clazz)
            } catch (e: Exception) {
                // Log
                logger.warn(
                    "${logPrefix}update(${resource.resourceName}/$id): " +
                            "offending JSON: ${redactForLog(responseJsonBody)}")

                // Rethrow the exception
                throw e
            }
        }
    }

    /**
     * Sends DELETE to {resourceName}/{id}; suffix is not appended here. A 204 is success and a 404
     * returns quietly, so deleting twice does not fail.
     */
    private fun <T> delete(
        resource: ResourceMetadata<T>,
        id: String
    ) {
        enforceRateLimit()
        runBlocking {
            val urlString = "$baseUrl/v0/${resource.resourceName}/$id"
            val response : HttpResponse
            try {
                response = client.delete(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            if (response.status.value == 404) {
                logger.info("${logPrefix}delete(${resource.resourceName}/$id): not found, treating as deleted")
                return@runBlocking
            }

            if (response.status.value != 204) {
                val responseBody : String = response.body<String>()
                logErrors("DELETE", urlString, null, response, responseBody)
                throw HttpStatusCodeException(
                    response.status.value,
                    response.status.description,
                    responseBody
                )
            }
        }
    }

    /**
     * Describes one REST resource: resourceName is its path under /v0, clazz the single-item type
     * for get and update, listType the collection type for getPage, listName the JSON key holding
     * a page's items, and suffix an optional segment after the id in get and update URLs.
     */
    data class ResourceMetadata<T>(val resourceName: String, val clazz: Class<T>, val listType: Type, val listName: String?, val suffix: String? = null)
}
