package z9.drivers.dormakaba.evo.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import z9.drivers.dormakaba.evo.api.om.User
import z9.drivers.dormakaba.evo.api.om.UserInviteRequest
import z9.webserver.HttpStatusCodeException

class DormakabaEvoApi {

    companion object {
        /** Masks the values of sensitive JSON fields before the text is logged. */
        fun redactForLog(json: String): String {
            return REDACTED_JSON_FIELDS.replace(json) { "\"${it.groupValues[1]}\":\"******\"" }
        }
    }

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

    private val resourceForUser: ResourceMetadata<User>

    fun remoteOpen(deviceId: String) {
        val requestBody = """{"command": "open"}"""
        logger.info("${logPrefix}remoteOpen($deviceId)")
        enforceRateLimit()

        runBlocking {
            val urlString = "$baseUrl/v0/accessDevices/$deviceId/commands"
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

            val responseBody = response.body<String>()
            if (response.status.value == 403) {
                val existingId = response.headers["Location"]
                    ?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                logger.info("${logPrefix}inviteUser: 403, existingId=$existingId")
                throw DormakabaEvoAlreadyExistsException(existingId, responseBody)
            }
            if (response.status.value != 201 && response.status.value != 200) {
                logErrors("POST", urlString, requestBody, response, responseBody)
                throw HttpStatusCodeException(
                    response.status.value, response.status.description, responseBody
                )
            }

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

}
