package z9.drivers.dormakaba.evo.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialAccessSummary
import z9.drivers.dormakaba.evo.api.om.CredentialPermissionsResponse
import z9.drivers.dormakaba.evo.api.om.CredentialSummary
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.ListResult
import z9.drivers.dormakaba.evo.api.om.Permission
import z9.drivers.dormakaba.evo.api.om.PermissionWithAccessDeviceId
import z9.drivers.dormakaba.evo.api.om.PermissionWithCredentialSummary
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.webserver.HttpStatusCodeException
import kotlinx.coroutines.runBlocking

class DormakabaEvoApi(
    baseUrl: String,
    apiPrefix: String,
    clientId: String,
    clientSecret: String,
    tenantId: String?,
    proxyUrl: String?,
    logPrefix: String?
) {

    private val client: HttpClient

    private val baseUrl: String

    val logPrefix: String

    private val gson: Gson

    @Volatile
    private var apiKey: String?

    @Volatile
    private var tenantId: String?

    @Volatile
    private var accessToken: String?

    private val resourceForAccessDevice: ResourceMetadata<AccessDevice>

    private val resourceForCredential: ResourceMetadata<Credential>

    private val resourceForCredentialSummary: ResourceMetadata<CredentialSummary>

    private val resourceForEvent: ResourceMetadata<Event>

    companion object {

        /**
         * Returns [json] with every sensitive *string* value replaced by `******`.
         * The key and the JSON structure are preserved.
         */
        fun redactForLog(json: String): String {
            return json.replace(REDACTED_JSON_FIELDS) { mr ->
                val key = mr.groupValues[1]
                "\"$key\":\"******\""
            }
        }
    }
  /**********************************************************************
   *  Access Devices
   **********************************************************************/

    /**
     * Updates an access device by id (HTTP PUT {@code /v0/accessDevices/{id}}),
     * sending the request serialized as JSON.
     */
    fun updateAccessDevice(id: String, request: UpdateAccessDeviceRequest) {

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

        val urlString = "$baseUrl/v0/accessDevices/$id"
        runBlocking {
            // Send the update; a 202 is the success path.
            val response: HttpResponse
            try {
                response = client.request {
                    method = HttpMethod.Put
                    url(urlString)
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (oException: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $oException")
                throw DormakabaEvoApiInvocationException(oException)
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

        return getAll(resourceForCredentialSummary)
    }


  /**********************************************************************
   *  Credential
   **********************************************************************/

    fun getCredential(id: String) = get(resourceForCredential, id)

    fun createCredential(o: Credential): String {

        val result = create(resourceForCredential, o)

        logger.info("${logPrefix}createCredential: created credential $o, id=$result")

        return result
    }

    fun deleteCredential(id: String) = delete(resourceForCredential, id)


  /**********************************************************************
   *  CredentialAccess
   **********************************************************************/

    private fun buildResourceForCredentialAccess(deviceId: String): ResourceMetadata<CredentialAccessSummary> {

        val s = "accessDevices/$deviceId/credentials"
        val c = CredentialAccessSummary::class.java
        val t = DormakabaEvoApiBuildResourceForCredentialAccessClosure().type

        return ResourceMetadata(s, c, t, "credentials")
    }

    fun getAllCredentialAccessForAccessDevice(deviceId: String): ArrayList<CredentialAccessSummary> {

        var resource = buildResourceForCredentialAccess(deviceId)

        return getAll(resource)
    }


  /**********************************************************************
   *  AccessDeviceSummary in Site
   **********************************************************************/

    private fun buildResourceForAccessDeviceSummaryInSite(siteId: String): ResourceMetadata<AccessDeviceSummary> {

        var s = "sites/$siteId/accessDevices"
        var c = AccessDeviceSummary::class.java
        var t = DormakabaEvoApiBuildResourceForAccessDeviceSummaryInSiteClosure().type

        return ResourceMetadata(s, c, t, "devices")
    }

    fun getAllAccessDeviceSummaryInSite(siteId: String): ArrayList<AccessDeviceSummary> {

        var resource = buildResourceForAccessDeviceSummaryInSite(siteId)

        return getAll(resource)
    }


  /**********************************************************************
   *  Permission
   **********************************************************************/

    private fun buildResourceForPermission(deviceId: String): ResourceMetadata<Permission> {

        val s = "accessDevices/$deviceId/credentials"
        val c = Permission::class.java
        val t = DormakabaEvoApiBuildResourceForPermissionClosure().type

        return ResourceMetadata(s, c, t, null)
    }

    private fun buildResourceForPermissionWithCredentialSummary(deviceId: String): ResourceMetadata<PermissionWithCredentialSummary> {

        val s = "accessDevices/$deviceId/credentials"
        val c = PermissionWithCredentialSummary::class.java
        val t = DormakabaEvoApiBuildResourceForPermissionWithCredentialSummaryClosure().type

        return ResourceMetadata(s, c, t, null)
    }

    fun getPermissionWithCredentialSummary(deviceId: String, credentialId: String): PermissionWithCredentialSummary? {

        val resource = buildResourceForPermissionWithCredentialSummary(deviceId)

        return get(resource, credentialId)
    }

    fun updatePermission(deviceId: String, credentialId: String, o: Permission): Permission {

        return update(buildResourceForPermission(deviceId), credentialId, o)
    }

    fun deletePermission(deviceId: String, credentialId: String) {

        return delete(buildResourceForPermission(deviceId), credentialId)
    }

    /**
     * Get a credential together with all of its permissions.
     * Combines getCredential with getPermissions.
     */
    fun getCredentialWithPermissions(id: String): CredentialWithPermissions? {

        val credential = getCredential(id) ?: return null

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

        val response = getSingle(
            "credentials/${credentialId}/accessDevices",
            CredentialPermissionsResponse::class.java
        )
            ?: return null
        val devices = response.devices ?: emptyList()
        return devices.map { device ->
            PermissionWithAccessDeviceId(device.deviceId, device.toPermission())
        }
    }


    /**********************************************************************
     *  Event
     **********************************************************************/

    fun getAllEvent(filter: String): ArrayList<Event> {

        return getAll(resourceForEvent, filter)
    }

    fun getPageEvent(pageSize: Int, next: String?, filter: String): ListResult<Event> {

        return getPage<Event>(resourceForEvent, pageSize, next, filter)
    }

}
